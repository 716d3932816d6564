/*
 * getPurchaseState always gives PURCHASED, never PENDING as Play Billing can. An acknowledged
 * purchase also changes in place, whereas Play Billing's Purchase is fixed by its JSON.
 */
package com.android.billingclient.api;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Stand-in for Play Billing's Purchase: one product bought in the PlayStore stand-in, signed by it. */
public class Purchase {

    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    final String productType;
    boolean acknowledged;
    private final String productId;
    private final String purchaseToken = UUID.randomUUID().toString();
    private final String originalJson;
    private final String signature;

    Purchase(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
        var json = new JsonObject();
        json.addProperty("productId", productId);
        json.addProperty("purchaseTime", System.currentTimeMillis());
        json.addProperty("purchaseToken", purchaseToken);
        originalJson = json.toString();
        signature = PlayStore.sign(originalJson);
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
