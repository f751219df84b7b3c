/* Stand-in for the Solrivia Mobile SDK (see README): only the members this project calls. */
package com.solrivia.mobile;

public final class InitFailure extends InitResult {
    private final String error;

    public InitFailure(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
