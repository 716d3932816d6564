/*
 * Runs the plug-in the way the game's scripts would: it fills PlayStore with three products,
 * starts the Unity activity and passes it to HzgSDK.init before reading the SDK's getters, prints
 * what they report, then inits IAPHelper with a product list and buys coins and vip.
 * IAPHelper.init has to come first, since IAPHelperTest shows a purchase before init does nothing.
 */
package com.jallerio.example;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.jallerio.iap.IAPHelper;
import com.jallerio.sdk.HzgSDK;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's part, as its C# scripts would call the plug-in, run under Robolectric by
 * {@code mvn -B test -Dtest=UnityGameExample}; the Unity stand-in prints what the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void play() {
        ShadowLog.stream = System.out;
        // Prices are in micros: 990_000 is 0.99 USD.
        PlayStore.addProduct("coins", BillingClient.ProductType.INAPP, 990_000, "USD");
        PlayStore.addProduct("no_ads", BillingClient.ProductType.INAPP, 2_990_000, "USD");
        PlayStore.addProduct("vip", BillingClient.ProductType.SUBS, 4_990_000, "USD");
        var activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        HzgSDK.init(activity);
        System.out.println("userId=" + HzgSDK.getUserId() + " language=" + HzgSDK.getLanguage()
                + " locale=" + HzgSDK.getLocale() + " appVersion=" + HzgSDK.getAppVersion());
        System.out.println("IAP supported: " + IAPHelper.isSupport());

        IAPHelper.init("{\"products\":[{\"productId\":\"coins\",\"type\":\"consumable\"},"
                + "{\"productId\":\"no_ads\",\"type\":\"non_consumable\"},{\"productId\":\"vip\",\"type\":\"subs\"}]}");
        // No PlayStore.payNextFlow() comes before these calls, so the store ends both flows as
        // cancelled and the game is sent no purchase.
        IAPHelper.purchase("coins");
        IAPHelper.subscribe("vip");
    }
}
