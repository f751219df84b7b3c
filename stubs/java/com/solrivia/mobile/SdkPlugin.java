/* Stand-in for the Solrivia Mobile SDK (see README): only the members this project calls. */
package com.solrivia.mobile;

/** The mediation that the SDK runs under. */
public enum SdkPlugin {
    ADMOB("admob"),
    GAM("gam");

    private final String pluginName;

    SdkPlugin(String pluginName) {
        this.pluginName = pluginName;
    }

    public String getPluginName() {
        return pluginName;
    }
}
