/* Stand-in for the Solrivia Mobile SDK (see README): only the members this project calls. */
package com.solrivia.mobile.logger;

public enum LogSource {
    KOTLIN,
    ADMOB_ADAPTER,
    GAM_ADAPTER
}
