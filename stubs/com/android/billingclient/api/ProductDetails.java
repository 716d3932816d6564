/*
 * Gives each product exactly one offer with a random token: a one-time price, or one subscription
 * offer with one pricing phase. Unlike Play Billing, whose formatted price comes from the store in
 * the player's locale, getFormattedPrice here always uses US formatting, so 2_490_000 micros in
 * EUR gives "€2.49".
 */
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for Play Billing's ProductDetails: a product of the PlayStore stand-in's catalog, a one-time
 * offer for an in-app product, or one subscription offer with one pricing phase.
 */
public class ProductDetails {

    private final String productId;
    private final String productType;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(String productId, String productType, long priceAmountMicros, String currencyCode) {
        this.productId = productId;
        this.productType = productType;
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            oneTimePurchaseOfferDetails = null;
            subscriptionOfferDetails = Collections.singletonList(
                    new SubscriptionOfferDetails(new PricingPhase(priceAmountMicros, currencyCode)));
        } else {
            oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(priceAmountMicros, currencyCode);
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

    static class Price {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        Price(long priceAmountMicros, String priceCurrencyCode) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
            format.setCurrency(Currency.getInstance(priceCurrencyCode));
            return format.format(priceAmountMicros / 1_000_000.0);
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    public static class OneTimePurchaseOfferDetails extends Price {
        OneTimePurchaseOfferDetails(long priceAmountMicros, String priceCurrencyCode) {
            super(priceAmountMicros, priceCurrencyCode);
        }
    }

    public static class PricingPhase extends Price {
        PricingPhase(long priceAmountMicros, String priceCurrencyCode) {
            super(priceAmountMicros, priceCurrencyCode);
        }
    }

    public static class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static class SubscriptionOfferDetails {
        private final String offerToken = UUID.randomUUID().toString();
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(PricingPhase pricingPhase) {
            pricingPhases = new PricingPhases(Collections.singletonList(pricingPhase));
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }
}
