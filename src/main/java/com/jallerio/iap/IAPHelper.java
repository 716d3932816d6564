/*
 * Connects Unity to BillingService. Unity calls the static entry points, which forward to a
 * singleton created on first use. init parses a JSON product list into three id lists by type and
 * creates a BillingService bound to UnityPlayer.currentActivity, with the helper registered as its
 * listener. Listener callbacks are turned into JSON strings and sent to the Unity object
 * IAPManager through UnitySendMessage, using method names built by UnityEvent. consume, purchase
 * and subscribe do nothing until init has created the service.
 */
package com.jallerio.iap;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class IAPHelper implements PurchaseListener {

    private static final String TAG = "IAPHelper";

    /**
     * Created by getInstance on first use.
     */
    private static IAPHelper mHelper;

    /**
     * Null until _init runs; the forwarding methods check it and do nothing while it is null.
     */
    private BillingService billingService;

    public static void consume(String productName, String token) {
        getInstance()._consume(productName, token);
    }

    public static IAPHelper getInstance() {
        if(mHelper == null) {
            mHelper = new IAPHelper();
        }
        return mHelper;
    }

    /**
     * Expects input such as {"products":[{"productId":"gems","type":"consumable"}]}. Entries whose
     * type is not consumable, non_consumable or subs are dropped, and each call builds a new
     * BillingService.
     */
    public static void init(String productsJsonString) {
        var productsJson = JsonParser.parseString(productsJsonString).getAsJsonObject();

        List<String> consumableIds = new ArrayList<>();
        List<String> nonConsumableIds = new ArrayList<>();
        List<String> subscriptionIds = new ArrayList<>();

        var products = productsJson.getAsJsonArray("products");
        products.forEach(elem -> {
            var object = elem.getAsJsonObject();
            var sku = object.get("productId").getAsString();
            var type = object.get("type").getAsString();

            if ("consumable".equals(type))  {
                consumableIds.add(sku);
            } else if ("non_consumable".equals(type)) {
                nonConsumableIds.add(sku);
            } else if ("subs".equals(type)) {
                subscriptionIds.add(sku);
            }
        });

        getInstance()._init(consumableIds, nonConsumableIds, subscriptionIds);
    }

    public static boolean isSupport() {
        return true;
    }

    public static void purchase(String productName) {
        getInstance()._purchase(productName);
    }

    public static void subscribe(String productName) {
        getInstance()._subscribe(productName);
    }

    private void _consume(String sku, String token) {
        if (billingService != null) {
            billingService.consume(sku, token);
        }
    }

    private void _init(List<String> consumableIds, List<String> nonConsumableIds, List<String> subscriptionIds) {

        // BillingService later casts this context to Activity when it launches a billing flow.
        billingService = new BillingService(UnityPlayer.currentActivity);

        billingService.addPurchaseListener(this);

        billingService.init(consumableIds, nonConsumableIds, subscriptionIds);
    }

    private void _purchase(String productName) {
        if (billingService != null) {
            billingService.purchase(productName);
        }
    }

    private void _subscribe(String productName) {
        if (billingService != null) {
            billingService.subscribe(productName);
        }
    }

    @Override
    public void onProductRequestSuccess(List<ProductDetails> productDetails) {
        // Sends one JSON object that lists every product from the completed query.
        UnityEvent.GooglePlayStorePriceUpdate.emit(buildProductInfo(productDetails).toString());
    }

    @Override
    public void onError(int responseCode) {
        // Error codes other than StoreVersionOutdated are not forwarded to Unity.
        if (responseCode == ErrorCode.StoreVersionOutdated) {
            UnityEvent.GooglePlayStoreVersionOutdated.emit("");
        }
    }

    @Override
    public void onPurchased(Purchase purchase, boolean isRestore) {
        // Only the first product id of the purchase is sent.
        var sku = purchase.getProducts().get(0);

        var doc = new JsonObject();
        doc.addProperty("isRestore", isRestore);
        doc.addProperty("productId", sku);
        doc.addProperty("purchaseToken", purchase.getPurchaseToken());
        doc.addProperty("purchaseToken", purchase.getPurchaseToken());
        doc.addProperty("originalJson", purchase.getOriginalJson());
        doc.addProperty("signature", purchase.getSignature());

        UnityEvent.GooglePlayStorePurchased.emit(doc.toString());
    }

    /**
     * Holds the int codes passed to onError.
     */
    public @interface ErrorCode {
        int StoreVersionOutdated = 1;
    }

    private enum UnityEvent {
        GooglePlayStorePriceUpdate("GooglePlayStorePriceUpdate"),
        GooglePlayStorePurchased("GooglePlayStorePurchased"),
        GooglePlayStoreVersionOutdated("GooglePlayStoreVersionOutdated");

        private final String name;

        UnityEvent(String suffix) {
            // For example, GooglePlayStorePurchased becomes the Unity method name
            // EmitGooglePlayStorePurchasedEvent.
            name = "Emit" + suffix + "Event";
        }

        public final void emit(String obj) {
            Log.d(TAG, "Sending message to Unity: IAPManager#" + name + "#" + obj);
            UnityPlayer.UnitySendMessage("IAPManager", name, obj);
        }
    }

    /**
     * Builds {"products":[...]} with one entry per product; when no offer details exist, an entry
     * has only productId.
     */
    private JsonObject buildProductInfo(List<ProductDetails> productDetails) {
        var productInfo = new JsonObject();

        var products = new JsonArray();

        productDetails.forEach(pd -> {
            var json = new JsonObject();
            json.addProperty("productId", pd.getProductId());

            // For One-Time products
            if(BillingClient.ProductType.INAPP.equals(pd.getProductType())) {
                var oneTimePurchaseOfferDetails = pd.getOneTimePurchaseOfferDetails();

                if (oneTimePurchaseOfferDetails != null) {
                    json.addProperty("price", oneTimePurchaseOfferDetails.getFormattedPrice());
                    // Micros divided by 10000 gives hundredths of the currency unit, truncated:
                    // 1990000 micros (1.99) becomes 199.
                    json.addProperty("priceValue", oneTimePurchaseOfferDetails.getPriceAmountMicros() / 10000L);
                    json.addProperty("currencyCode", oneTimePurchaseOfferDetails.getPriceCurrencyCode());
                }
            }
            // For Subscription products
            else {
                var offerDetails = pd.getSubscriptionOfferDetails();
                if (offerDetails != null) {
                    // Uses the first pricing phase of the first subscription offer.
                    var pricingPhases = offerDetails.get(0).getPricingPhases();
                    var pricingPhase = pricingPhases.getPricingPhaseList().get(0);

                    json.addProperty("price", pricingPhase.getFormattedPrice());
                    json.addProperty("priceValue", pricingPhase.getPriceAmountMicros() / 10000L);
                    json.addProperty("currencyCode", pricingPhase.getPriceCurrencyCode());
                }
            }

            products.add(json);
        });

        productInfo.add("products", products);

        return productInfo;
    }

}
