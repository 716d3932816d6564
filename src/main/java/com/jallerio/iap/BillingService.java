/*
 * Wraps a Google Play BillingClient for one set of product ids. init stores the consumable,
 * non-consumable and subscription id lists, builds the client with this object as its purchase
 * listener, and starts the connection. Once setup succeeds, product details for the three lists
 * are fetched one after another and cached in productDetailsMap, and then existing purchases are
 * queried. purchase and subscribe fetch details for one id and launch the billing flow; purchases
 * of products with cached details are passed to each PurchaseListener and acknowledged, and
 * consume consumes a token for a consumable id. init must run first, because consume,
 * consumeAsync, isFeatureSupported and queryPurchases use the client or the id lists without a
 * null check.
 */
package com.jallerio.iap;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Serves as both the connection-state listener and the purchase-update listener of the client that
 * init builds.
 */
public class BillingService implements BillingClientStateListener, PurchasesUpdatedListener {

    private static final String TAG = "BillingService";

    /**
     * launchBillingFlow casts this to Activity, so it must be an Activity whenever purchase or
     * subscribe reaches the billing flow.
     */
    private final Context mCtx;

    /**
     * Stays null until init; the readiness checks in purchase, subscribe and queryProductDetails
     * test for that.
     */
    private BillingClient mBillingClient;

    /**
     * Maps product id to its latest details. Every successful queryProductDetails overwrites
     * entries with the same id, and processPurchases skips purchases whose first product id is not
     * a key here.
     */
    private final Map<String, ProductDetails> productDetailsMap = new HashMap<>();

    /**
     * Listeners are notified in the order they were added; a listener added twice is notified
     * twice.
     */
    private final List<PurchaseListener> purchaseListeners = new ArrayList<>();

    /**
     * Assigned by init and read by onBillingSetupFinished; consumableIds also decides which ids
     * consume acts on.
     */
    private List<String> consumableIds;
    private List<String> nonConsumableIds;
    private List<String> subscriptionIds;

    BillingService(Context ctx) {
        mCtx = ctx;
    }

    public void addPurchaseListener(PurchaseListener purchaseListener) {
        purchaseListeners.add(purchaseListener);
    }

    /**
     * Ids not in consumableIds are ignored with no callback. The token is consumed with up to
     * three attempts, and success is not reported.
     */
    public void consume(final String sku, final String token) {
        if(mBillingClient == null || !mBillingClient.isReady()) {
            Log.d(TAG, "subscribe. Google billing service is not ready yet.");
        }

        if(consumableIds.contains(sku)) {
            // retryTimes 3 gives at most three attempts: 3, then 2, then 1, where the test
            // retryTimes > 1 stops further calls.
            consumeAsync(token, 3, purchaseToken -> {});
        }
    }

    /**
     * onConsumed runs only on an OK response. Only the ERROR code is retried; any other failure is
     * logged and dropped without calling onConsumed.
     */
    public void consumeAsync(final String token, final int retryTimes, Consumer<String> onConsumed) {
        var consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(token)
                        .build();

        ConsumeResponseListener listener = (billingResult, purchaseToken) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                onConsumed.accept(purchaseToken);
            } else {
                Log.d(TAG,"consumeAsync fail, ResponseCode=" + billingResult.getResponseCode() +
                        ",DebugMessage=" + billingResult.getDebugMessage());

                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                    if (retryTimes > 1) {
                        consumeAsync(token, retryTimes - 1, onConsumed);
                    }
                }
            }
        };

        // Fails if init has not created the client yet.
        mBillingClient.consumeAsync(consumeParams, listener);
    }

    public ProductDetails getProductDetails(String sku) {
        return productDetailsMap.get(sku);
    }

    /**
     * The lists are stored before startConnection because onBillingSetupFinished reads them once
     * the connection completes.
     */
    public void init(List<String> consumableIds, List<String> nonConsumableIds, List<String> subscriptionIds) {
        this.consumableIds = consumableIds;
        this.nonConsumableIds = nonConsumableIds;
        this.subscriptionIds = subscriptionIds;

        mBillingClient = BillingClient.newBuilder(mCtx).setListener(this).enablePendingPurchases().build();

        mBillingClient.startConnection(this);
    }

    /**
     * Checks the PRODUCT_DETAILS feature; any response code other than OK counts as unsupported.
     */
    public boolean isFeatureSupported() {
        BillingResult ret = mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        if (ret.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.i(TAG,"onBillingSetupFinished Feature Not Supported, ResponseCode=" + ret.getResponseCode());
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.i(TAG,"onBillingServiceDisconnected");
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Log.i(TAG,"onBillingSetupFinished ResponseCode=" + billingResult.getResponseCode());

        // If setup returns anything other than OK, no details are fetched, so productDetailsMap
        // stays empty and processPurchases reports nothing.
        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
            // query state
            queryProductDetails(consumableIds, BillingClient.ProductType.INAPP, consumableProductDetails -> {
                queryProductDetails(nonConsumableIds, BillingClient.ProductType.INAPP, nonConsumableProductDetails -> {
                    queryProductDetails(subscriptionIds, BillingClient.ProductType.SUBS, subscriptionProductDetails -> {
                        queryPurchases();
                    });
                });
            });
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        var responseCode = billingResult.getResponseCode();
        var debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onPurchasesUpdated: responseCode=" + responseCode + " debugMessage=" + debugMessage);
        // Response codes without a case are only logged above.
        switch (responseCode) {

            case BillingClient.BillingResponseCode.OK:
                Log.d(TAG, "onPurchasesUpdated. purchase: $purchases");

                // Purchases arriving here are new, so they are reported with isRestored false.
                processPurchases(purchases);
                break;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.d(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;

            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.d(TAG, "onPurchasesUpdated: The user already owns this item");

                // Refreshes owned items, which queryPurchases reports as restored.
                queryPurchases();
                break;

            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
        }
    }

    /**
     * Returns early when the client is not ready, or sends StoreVersionOutdated to each listener
     * when product details are unsupported. Details are fetched again even if cached, so listeners
     * also receive onProductRequestSuccess for this one product.
     */
    public void purchase(final String sku) {
        if(mBillingClient == null || !mBillingClient.isReady()) {
            Log.d(TAG, "purchase. Google billing service is not ready yet.");
            return;
        }

        // Billing API version is not supported for the type requested
        if(!isFeatureSupported()) {
            purchaseListeners.forEach(listener -> listener.onError(IAPHelper.ErrorCode.StoreVersionOutdated));
            return;
        }

        queryProductDetails(Collections.singletonList(sku), BillingClient.ProductType.INAPP, productDetailsList -> {
            for(var item : productDetailsList) {
                // Only an exact id match launches the flow; if Play returns no matching product,
                // nothing further happens.
                if(sku.equals(item.getProductId())) {
                    launchBillingFlow(item);
                    break;
                }
            }
        });
    }

    /**
     * Sends two independent queries, one for one-time products and one for subscriptions; their
     * callbacks can arrive in either order, and each reports its purchases as restored.
     */
    public void queryPurchases() {
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        processPurchases(purchases, true);
                    }
                }
        );

        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        processPurchases(purchases, true);
                    }
                }
        );
    }

    /**
     * Same steps as purchase, but the SUBS type makes Play return the subscription offers that
     * launchBillingFlow needs for an offer token.
     */
    public void subscribe(final String sku) {
        if(mBillingClient == null || !mBillingClient.isReady()) {
            Log.d(TAG,"subscribe. Google billing service is not ready yet.");
            return;
        }

        // Billing API version is not supported for the type requested
        if(!isFeatureSupported()) {
            purchaseListeners.forEach(listener -> {
                listener.onError(IAPHelper.ErrorCode.StoreVersionOutdated);
            });
            return;
        }

        queryProductDetails(Collections.singletonList(sku), BillingClient.ProductType.SUBS, productDetailsList -> {
            for(var item : productDetailsList) {
                if(sku.equals(item.getProductId())) {
                    launchBillingFlow(item);
                    break;
                }
            }
        });
    }


    /**
     * Purchases that are already acknowledged are skipped, and the result of the request is only
     * logged.
     */
    private void acknowledgePurchase(final Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            var acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                Log.d(TAG, "onAcknowledgePurchaseResponse: ResponseCode = " + billingResult.getResponseCode());
            });
        }
    }

    /**
     * Appends to the caller's list, one entry per id, with every entry given the same product
     * type.
     */
    private void appendQueryProducts(List<String> skus, final String skuType, final List<QueryProductDetailsParams.Product> products) {
        for(var sku: skus) {
            products.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku)
                            .setProductType(skuType)
                            .build()
            );
        }
    }

    /**
     * Chooses the first non-empty offer token among the subscription offers. One-time products
     * have no subscription offers, so the token keeps its initial value.
     */
    private void launchBillingFlow(final ProductDetails productDetails) {
        var offerToken = "";
        if (productDetails.getSubscriptionOfferDetails() != null) {
            for (var i = 0; i < productDetails.getSubscriptionOfferDetails().size(); i++) {
                offerToken = productDetails.getSubscriptionOfferDetails().get(i).getOfferToken();
                if (!offerToken.isEmpty()) {
                    break;
                }
            }
        }
        var productDetailsParamsList = Collections.singletonList(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(offerToken)
                        .build()
        );
        var billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // Throws ClassCastException if the context passed to the constructor is not an Activity.
        var activity = (Activity)mCtx;
        Log.d(TAG, "launchBillingFlow productId=" + productDetails.getProductId());
        // This code only shows whether the flow started; the purchase outcome arrives later
        // through onPurchasesUpdated.
        var responseCode = mBillingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();
        Log.d(TAG, "launchBillingFlow responseCode=" + responseCode);
    }

    private void onProductOwned(Purchase purchase, boolean isRestored) {
        purchaseListeners.forEach(listener -> listener.onPurchased(purchase, isRestored));
    }

    private void processPurchases(List<Purchase> purchases) {
        processPurchases(purchases, false);
    }

    /**
     * isRestored is false for purchases from onPurchasesUpdated and true for those from
     * queryPurchases.
     */
    private void processPurchases(List<Purchase> purchases, final boolean isRestored) {
        if (null != purchases) {
            Log.d(TAG, "processPurchases: " + purchases.size() + " purchase(s)");

            for (var purchase : purchases) {
                // Only the first product id of each purchase is checked against the cache.
                var sku = purchase.getProducts().get(0);
                // Purchases in any other state are logged, not reported and not acknowledged.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Only handle products whose details are known
                    var product = productDetailsMap.get(sku);
                    // A purchase is skipped if its details have not been cached, for example when
                    // it arrives before the startup queries finish.
                    if(product == null) {
                        continue;
                    }

                    // Listeners are told about the purchase before the acknowledgement request is
                    // sent.
                    onProductOwned(purchase, isRestored);

                    // Acknowledge purchases
                    acknowledgePurchase(purchase);
                } else
                {
                    Log.e(TAG, "processPurchases failed. purchase: $purchase purchaseState: ${purchase.purchaseState} isSkuReady: ${purchase.skus[0].isSkuReady()}");
                }
            }
        } else {
            Log.d(TAG, "processPurchases: with no purchases");
        }
    }

    /**
     * An empty id list calls onComplete right away with an empty list and sends no request. A
     * non-OK result returns without caching, notifying listeners or calling onComplete.
     */
    private void queryProductDetails(final List<String> skus, final String skuType, Consumer<List<ProductDetails>> onComplete) {
        if(mBillingClient == null || !mBillingClient.isReady()) {
            Log.d(TAG, "queryProductDetails. Google billing service is not ready yet.");
        }

        if(skus.isEmpty()) {
            if(onComplete != null) {
                onComplete.accept(Collections.emptyList());
            }
            return;
        }

        var queryProducts = new ArrayList<QueryProductDetailsParams.Product>();
        appendQueryProducts(skus, skuType, queryProducts);

        var params = QueryProductDetailsParams.newBuilder().
                setProductList(queryProducts).
                build();

        mBillingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                return;
            }

            productDetailsList.forEach(productDetails -> {
                productDetailsMap.put(productDetails.getProductId(), productDetails);
            });

            // Update price in Unity
            purchaseListeners.forEach(listener -> listener.onProductRequestSuccess(productDetailsList));

            if(onComplete != null) {
                onComplete.accept(productDetailsList);
            }
        });
    }
}
