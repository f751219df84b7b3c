package com.solrivia.ads.adapter.googleads;

/**
 * Helpers for optimistic mediation load, which is switched by a remote flag.
 *
 * <p>When the flag is OFF, the winner callback runs once the creative is loaded. When the flag is
 * ON, it runs on bid success instead.
 */
final class OptimisticMediationLoad {
    private OptimisticMediationLoad() {}

    /**
     * For a given flag value exactly one of onCreativeLoaded and onBidSuccess runs the callback,
     * so the winner is reported once when both are called.
     */
    static void onCreativeLoaded(boolean optimisticLoad, Runnable winnerBidSuccess) {
        if (!optimisticLoad) {
            winnerBidSuccess.run();
        }
    }

    static void onBidSuccess(boolean optimisticLoad, Runnable winnerBidSuccess) {
        if (optimisticLoad) {
            winnerBidSuccess.run();
        }
    }

    /**
     * Parses the raw flag value returned by {@code getFlag}. Accepts {@code "1"}, {@code "true"},
     * {@code "yes"}, {@code "on"} (case-insensitive, trimmed). Anything else — including null — is
     * treated as OFF.
     */
    static boolean isFlagEnabled(String value) {
        // For example, " On " counts as enabled, while "0" or "enabled" do not.
        if (value == null) return false;
        final String v = value.trim().toLowerCase();
        return "1".equals(v) || "true".equals(v) || "yes".equals(v) || "on".equals(v);
    }
}
