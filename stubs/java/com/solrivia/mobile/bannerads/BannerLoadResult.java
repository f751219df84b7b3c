/* Stand-in for the Solrivia Mobile SDK (see README): only the members this project calls. */
package com.solrivia.mobile.bannerads;

public abstract class BannerLoadResult {
}
