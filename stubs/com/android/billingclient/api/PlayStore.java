package com.android.billingclient.api;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play Store behind the billing client: its catalog, the player's purchases and
 * the store's signing key, one per device like the real store. It answers unpaid: a billing flow
 * ends as cancelled by the user unless a test has called {@link #payNextFlow()}.
 */
public final class PlayStore {

    static final Map<String, ProductDetails> catalog = new HashMap<>();
    static final Map<String, Purchase> purchases = new LinkedHashMap<>();
    static boolean outdated;
    static boolean payNextFlow;
    static int failingConsumes;
    private static KeyPair key;

    private PlayStore() {
    }

    /** Empties the catalog and the purchases, and clears what a test has set. */
    public static void reset() {
        catalog.clear();
        purchases.clear();
        outdated = false;
        payNextFlow = false;
        failingConsumes = 0;
    }

    public static void addProduct(String productId, String productType, long priceAmountMicros, String currencyCode) {
        catalog.put(productId, new ProductDetails(productId, productType, priceAmountMicros, currencyCode));
    }

    /** An outdated store supports no billing feature. */
    public static void setOutdated(boolean isOutdated) {
        outdated = isOutdated;
    }

    public static void payNextFlow() {
        payNextFlow = true;
    }

    /** The next {@code count} consumes fail with ERROR. */
    public static void failNextConsumes(int count) {
        failingConsumes = count;
    }

    public static List<Purchase> getPurchases() {
        return new ArrayList<>(purchases.values());
    }

    static boolean owns(String productId) {
        return purchases.values().stream().anyMatch(purchase -> purchase.getProducts().contains(productId));
    }

    static String sign(String data) {
        try {
            if (key == null) {
                key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            }
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(key.getPrivate());
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
