/* Stand-in for the Play Billing client API (see README): only the members this project calls. */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** A product of the store's catalogue (catalogue.json beside this class). */
public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(String productType, JSONObject json) {
        this.productId = json.optString("productId");
        this.productType = productType;
        String currency = json.optString("currency");
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            oneTimePurchaseOfferDetails = null;
            subscriptionOfferDetails = new ArrayList<>();
            JSONArray offers = json.optJSONArray("offers");
            for (int i = 0; i < offers.length(); i++) {
                subscriptionOfferDetails.add(new SubscriptionOfferDetails(productId, currency, offers.optJSONObject(i)));
            }
        } else {
            oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(json.optLong("priceMicros"), currency);
            subscriptionOfferDetails = null;
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    /**
     * The real client returns the localized price string that Play supplies. This stub builds one
     * from micros instead: 1_990_000 micros in "USD" gives "1.99 USD", and 0 gives "Free".
     */
    static String format(long micros, String currency) {
        return micros == 0 ? "Free" : String.format(Locale.US, "%.2f %s", micros / 1_000_000.0, currency);
    }

    public static final class OneTimePurchaseOfferDetails {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(long priceAmountMicros, String priceCurrencyCode) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return format(priceAmountMicros, priceCurrencyCode);
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    /** A base plan (no offerId) or an offer on it; its token is what a purchase flow names. */
    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String productId, String currency, JSONObject json) {
            // The real offer token is an opaque string from Play. This stub joins productId,
            // basePlanId and offerId, or "base" when there is no offerId, so product "premium"
            // with base plan "monthly" gives "premium:monthly:base".
            offerToken = productId + ":" + json.optString("basePlanId") + ":" + json.optString("offerId", "base");
            List<PricingPhase> phases = new ArrayList<>();
            JSONArray prices = json.optJSONArray("phasesMicros");
            for (int i = 0; i < prices.length(); i++) {
                phases.add(new PricingPhase(prices.optLong(i), currency));
            }
            pricingPhases = new PricingPhases(phases);
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        PricingPhase(long priceAmountMicros, String priceCurrencyCode) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return format(priceAmountMicros, priceCurrencyCode);
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }
}
