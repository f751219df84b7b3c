/* Stand-in for the Solrivia Mobile SDK (see README): only the members this project calls. */
package com.solrivia.mobile.bannerads;

public final class BannerLoadSuccess extends BannerLoadResult {
}
