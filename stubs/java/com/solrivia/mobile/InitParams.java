/* Stand-in for the Solrivia Mobile SDK (see README): only the members this project calls. */
package com.solrivia.mobile;

import java.util.Map;

/** The app's key, its privacy choices and custom properties (the SDK's flags among them). */
public final class InitParams {
    private final String key;
    private final PrivacyParams privacyParams;
    private final Map<String, String> customProps;

    public InitParams(String key, PrivacyParams privacyParams, Map<String, String> customProps) {
        this.key = key;
        this.privacyParams = privacyParams;
        this.customProps = customProps;
    }

    public String getKey() {
        return key;
    }

    public PrivacyParams getPrivacyParams() {
        return privacyParams;
    }

    public Map<String, String> getCustomProps() {
        return customProps;
    }
}
