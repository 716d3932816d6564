/*
 * Drives IAPHelper's static calls against PlayStore and then checks two things: the messages the
 * game was sent and the purchases the store now holds. The Unity player class prints each
 * UnitySendMessage to System.out as "IAPManager <method> <message>". setUp redirects System.out
 * into a buffer, and sent() picks one method's messages out of it. Each test starts from a reset
 * store with four products and a cleared IAPHelper singleton, so no init or purchase carries over
 * from an earlier test.
 */
package com.jallerio.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class IAPHelperTest {

    /**
     * "gift" is in the store's catalog but has the type "bundle", which init is expected to skip.
     */
    private static final String PRODUCTS = "{\"products\":["
            + "{\"productId\":\"coins\",\"type\":\"consumable\"},"
            + "{\"productId\":\"no_ads\",\"type\":\"non_consumable\"},"
            + "{\"productId\":\"vip\",\"type\":\"subs\"},"
            + "{\"productId\":\"gift\",\"type\":\"bundle\"}]}";
    /**
     * The game method that receives each purchase or restore as a JSON object.
     */
    private static final String PURCHASED = "EmitGooglePlayStorePurchasedEvent";

    /**
     * Everything printed while a test runs, read back as UTF-8 so that "€" survives.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void setUp() throws Exception {
        // PlayStore keeps its catalog, purchases and flags in static fields, so without this reset
        // they would carry over from the previous test.
        PlayStore.reset();
        PlayStore.addProduct("coins", BillingClient.ProductType.INAPP, 990_000, "USD");
        // Priced in euros so that its expected price text and currency code differ from the dollar
        // products.
        PlayStore.addProduct("no_ads", BillingClient.ProductType.INAPP, 2_490_000, "EUR");
        PlayStore.addProduct("vip", BillingClient.ProductType.SUBS, 4_990_000, "USD");
        PlayStore.addProduct("gift", BillingClient.ProductType.INAPP, 100_000, "USD");
        // mHelper is static, so it is cleared by reflection (with a null target, as for any static
        // field) to make each test build and init a fresh helper.
        var helper = IAPHelper.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        stdout = System.out;
        // Autoflush makes each println reach the buffer at once, before the assertions read it.
        System.setOut(new PrintStream(received, true, StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        // Puts the real stream back; otherwise later tests and the runner would print into this
        // test's buffer.
        System.setOut(stdout);
    }

    /** What the game received through UnitySendMessage for one of its methods. */
    private List<String> sent(String method) {
        // The trailing space keeps empty messages. For example, "IAPManager
        // EmitGooglePlayStoreVersionOutdatedEvent " yields "", which is how the outdated test
        // counts two empty messages.
        var prefix = "IAPManager " + method + " ";
        return received.toString(StandardCharsets.UTF_8).lines().filter(line -> line.startsWith(prefix))
                .map(line -> line.substring(prefix.length())).collect(Collectors.toList());
    }

    private JsonObject purchasedEvent(int index) {
        // Throws IndexOutOfBoundsException, and so fails the test, when fewer than index + 1
        // purchase events were sent.
        return JsonParser.parseString(sent(PURCHASED).get(index)).getAsJsonObject();
    }

    private BillingService billingService() throws Exception {
        // Reads the singleton's private billingService so tests can check which product details
        // init kept.
        var field = IAPHelper.class.getDeclaredField("billingService");
        field.setAccessible(true);
        return (BillingService) field.get(IAPHelper.getInstance());
    }

    private Purchase owned(String productId) {
        // The first store purchase of that product, or null once it has been consumed or was never
        // bought.
        return PlayStore.getPurchases().stream().filter(p -> p.getProducts().contains(productId)).findFirst().orElse(null);
    }

    @Test
    public void initSendsOnePriceUpdatePerKindAndSkipsUnknownType() throws Exception {
        IAPHelper.init(PRODUCTS);

        // One message per product, in the order consumable, non-consumable, subscription.
        // priceValue is the micros divided by 10,000: 990_000 gives 99 and 2_490_000 gives 249.
        // price is the store's formatted text.
        assertEquals(List.of(
                "{\"products\":[{\"productId\":\"coins\",\"price\":\"$0.99\",\"priceValue\":99,\"currencyCode\":\"USD\"}]}",
                "{\"products\":[{\"productId\":\"no_ads\",\"price\":\"€2.49\",\"priceValue\":249,\"currencyCode\":\"EUR\"}]}",
                "{\"products\":[{\"productId\":\"vip\",\"price\":\"$4.99\",\"priceValue\":499,\"currencyCode\":\"USD\"}]}"),
                sent("EmitGooglePlayStorePriceUpdateEvent"));
        assertEquals("vip", billingService().getProductDetails("vip").getProductId());
        assertNotNull(billingService().getProductDetails("coins"));
        // gift is in the catalog with a price, so null here shows that init dropped it for its
        // unknown type.
        assertNull(billingService().getProductDetails("gift"));
    }

    @Test
    public void initRestoresWhatThePlayerOwns() {
        IAPHelper.init(PRODUCTS);
        // payNextFlow lets only the next billing flow be paid; without it the store ends the flow
        // as cancelled.
        PlayStore.payNextFlow();
        IAPHelper.purchase("no_ads");

        // The second init finds no_ads already owned, so the helper reports it again as a restore.
        IAPHelper.init(PRODUCTS);

        // One event for the purchase and one for the restore.
        assertEquals(2, sent(PURCHASED).size());
        assertTrue(purchasedEvent(1).get("isRestore").getAsBoolean());
        assertEquals("no_ads", purchasedEvent(1).get("productId").getAsString());
        assertTrue(owned("no_ads").isAcknowledged());
    }

    @Test
    public void purchaseSendsNothingWhenCancelledThenThePaidPurchase() {
        IAPHelper.init(PRODUCTS);
        // No paid flow is armed, so the store cancels this flow, and nothing reaches the game or
        // the store.
        IAPHelper.purchase("coins");
        assertTrue(sent(PURCHASED).isEmpty());
        assertTrue(PlayStore.getPurchases().isEmpty());

        PlayStore.payNextFlow();
        IAPHelper.purchase("coins");

        var purchase = owned("coins");
        var event = purchasedEvent(0);
        assertFalse(event.get("isRestore").getAsBoolean());
        assertEquals("coins", event.get("productId").getAsString());
        assertEquals(purchase.getPurchaseToken(), event.get("purchaseToken").getAsString());
        assertEquals(purchase.getOriginalJson(), event.get("originalJson").getAsString());
        assertEquals(purchase.getSignature(), event.get("signature").getAsString());
        assertTrue(purchase.isAcknowledged());
    }

    @Test
    public void purchaseBeforeInitOrOfAnUnknownIdDoesNothing() {
        // The flag is set first and never used up. Neither the purchase before init nor the one
        // with the unknown id starts a flow, since either would have stored a paid purchase.
        PlayStore.payNextFlow();
        IAPHelper.purchase("coins");
        IAPHelper.init(PRODUCTS);
        IAPHelper.purchase("unknown");

        assertTrue(sent(PURCHASED).isEmpty());
        assertTrue(PlayStore.getPurchases().isEmpty());
    }

    @Test
    public void buyingAnOwnedItemAgainRestoresIt() {
        IAPHelper.init(PRODUCTS);
        PlayStore.payNextFlow();
        IAPHelper.purchase("no_ads");

        // The store answers ITEM_ALREADY_OWNED, which the helper turns into a restore event
        // without storing a second purchase.
        IAPHelper.purchase("no_ads");

        assertEquals(2, sent(PURCHASED).size());
        assertTrue(purchasedEvent(1).get("isRestore").getAsBoolean());
        assertEquals(1, PlayStore.getPurchases().size());
    }

    @Test
    public void subscribeBuysTheSubscriptionThroughItsOffer() {
        IAPHelper.init(PRODUCTS);
        PlayStore.payNextFlow();

        // The store returns DEVELOPER_ERROR for an offer token it does not know, so a stored
        // purchase shows the helper passed vip's own offer token.
        IAPHelper.subscribe("vip");

        assertEquals("vip", purchasedEvent(0).get("productId").getAsString());
        assertFalse(purchasedEvent(0).get("isRestore").getAsBoolean());
        assertTrue(owned("vip").isAcknowledged());
    }

    @Test
    public void consumeLetsAConsumableBeBoughtAgainAndLeavesANonConsumableOwned() {
        IAPHelper.init(PRODUCTS);
        PlayStore.payNextFlow();
        IAPHelper.purchase("coins");
        // Each paid flow needs its own payNextFlow, since the store clears the flag after one
        // purchase.
        PlayStore.payNextFlow();
        IAPHelper.purchase("no_ads");

        IAPHelper.consume("coins", owned("coins").getPurchaseToken());
        // The store's consumeAsync removes any purchase it is given, so no_ads staying owned shows
        // the helper does not consume a non-consumable.
        IAPHelper.consume("no_ads", owned("no_ads").getPurchaseToken());

        assertNull(owned("coins"));
        assertNotNull(owned("no_ads"));
        PlayStore.payNextFlow();
        // Had coins still been owned, this would come back as a restore; isRestore false shows it
        // was bought anew.
        IAPHelper.purchase("coins");
        assertEquals(3, sent(PURCHASED).size());
        assertFalse(purchasedEvent(2).get("isRestore").getAsBoolean());
    }

    @Test
    public void consumeFailingWithErrorIsTriedThreeTimesInAll() {
        IAPHelper.init(PRODUCTS);
        PlayStore.payNextFlow();
        IAPHelper.purchase("coins");

        // Three failures in a row leave the purchase in place, while two failures followed by a
        // success remove it, so the helper makes three attempts in all.
        PlayStore.failNextConsumes(3);
        IAPHelper.consume("coins", owned("coins").getPurchaseToken());
        assertNotNull(owned("coins"));

        PlayStore.failNextConsumes(2);
        IAPHelper.consume("coins", owned("coins").getPurchaseToken());
        assertNull(owned("coins"));
    }

    @Test
    public void outdatedStoreSendsVersionOutdatedAndStartsNoFlow() {
        IAPHelper.init(PRODUCTS);
        // Set after init so that init still succeeds. payNextFlow is armed so that any flow that
        // did start would leave a purchase behind.
        PlayStore.setOutdated(true);
        PlayStore.payNextFlow();

        IAPHelper.purchase("coins");
        IAPHelper.subscribe("vip");

        // One empty message each for the purchase and the subscribe.
        assertEquals(List.of("", ""), sent("EmitGooglePlayStoreVersionOutdatedEvent"));
        assertTrue(PlayStore.getPurchases().isEmpty());
    }

    @Test
    public void isSupportTellsTheGameIapIsThere() {
        // True even though no init has run in this test, since setUp cleared the helper.
        assertTrue(IAPHelper.isSupport());
    }
}
