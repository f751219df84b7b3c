/* Stand-in for the Yandex Mobile Ads SDK (see README): only the members this project calls. */
package com.yandex.mobile.ads.common;

public interface ImpressionData {
    String getRawData();
}
