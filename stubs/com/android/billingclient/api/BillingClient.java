/*
 * Unlike Play Billing, this stub ignores the context and makes enablePendingPurchases do nothing.
 * isFeatureSupported gives the same answer for every feature, and startConnection never fails or
 * disconnects.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Play Billing's client: it talks to the small Play Store of {@link PlayStore}
 * and calls back at once, on the caller's thread.
 */
public class BillingClient {

    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface FeatureType {
        String PRODUCT_DETAILS = "fff";
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final PurchasesUpdatedListener listener;

    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(PlayStore.outdated ? BillingResponseCode.FEATURE_NOT_SUPPORTED : BillingResponseCode.OK);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = PlayStore.catalog.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : PlayStore.purchases.values()) {
            if (purchase.productType.equals(params.productType)) {
                found.add(purchase);
            }
        }
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    /**
     * No purchase screen is shown: the purchases listener hears the outcome before this returns,
     * the purchase is paid only when PlayStore.payNextFlow is set, and only the first listed
     * product is bought.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingFlowParams.ProductDetailsParams item = params.productDetailsParamsList.get(0);
        ProductDetails details = item.productDetails;
        if (details.getSubscriptionOfferDetails() != null && details.getSubscriptionOfferDetails().stream()
                .noneMatch(offer -> offer.getOfferToken().equals(item.offerToken))) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
        }
        if (PlayStore.owns(details.getProductId())) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        } else if (!PlayStore.payNextFlow) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        } else {
            PlayStore.payNextFlow = false;
            Purchase purchase = new Purchase(details.getProductId(), details.getProductType());
            PlayStore.purchases.put(purchase.getPurchaseToken(), purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = PlayStore.purchases.get(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        responseListener.onAcknowledgePurchaseResponse(
                new BillingResult(purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        int responseCode;
        if (PlayStore.failingConsumes > 0) {
            PlayStore.failingConsumes--;
            responseCode = BillingResponseCode.ERROR;
        } else {
            responseCode = PlayStore.purchases.remove(params.purchaseToken) == null
                    ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK;
        }
        responseListener.onConsumeResponse(new BillingResult(responseCode), params.purchaseToken);
    }
}
