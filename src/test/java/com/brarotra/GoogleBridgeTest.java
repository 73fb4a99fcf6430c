/*
 * Drives GoogleBridge's static entry points the way Unity would, then checks the JSON messages
 * that UnityMessages recorded, picking them out by their "act" field and by their position in the
 * log. Before each test a UnityPlayerActivity is set up and the "Obj"/"OnMsg" listener is
 * registered. After each test, quit followed by idle() clears billing state. own() seeds purchases
 * by writing JSON into the "billing_store" shared preferences. Work queued on the main looper runs
 * through idle(), and waitFor polls for the advertising id, which arrives from another thread.
 * Tests record the message count n before an action and read acts(act, n), so they see only the
 * messages that came after it.
 */
package com.brarotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.brarotra.googleplatform.GoogleConnector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The billing bridge's jobs, called as Unity calls them, read back from the Unity messages. */
@RunWith(RobolectricTestRunner.class)
public class GoogleBridgeTest {
    private static final String GEM60 = "com.brarotra.aoz.gem60";
    private static final String GEM300 = "com.brarotra.aoz.gem300";
    private static final String SUB = "com.brarotra.aoz.packx.month";
    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume; the reference is kept so
        // tests can send broadcasts through it.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Registered before every test so messages have a receiver; the referrer test clears it on
        // purpose.
        GoogleBridge.changeUnityListener("Obj", "OnMsg");
    }

    @After
    public void tearDown() {
        // The idle after quit runs whatever quit posted, so no billing work carries into the next
        // test.
        GoogleBridge.quit();
        idle();
    }

    @Test
    public void initSdkReportsPlayAndKeepsTheAdvertisingId() throws Exception {
        // First call runs with the connector's untouched error code: the init message has err 1
        // but supportGP false, and no act 102 message follows.
        GoogleBridge.initSDK("Obj", "OnMsg");
        idle();
        assertEquals(1, acts(1, 0).get(0).getInt("err"));
        assertFalse(acts(1, 0).get(0).getBoolean("supportGP"));
        assertTrue(acts(102, 0).isEmpty());

        // With errorcode 0, the next initSDK reports supportGP true.
        GoogleConnector.errorcode = 0;
        GoogleBridge.initSDK("Obj", "OnMsg");
        // Index 1 because the first init message is index 0; no idle is needed, so the init
        // message is sent during the call itself.
        assertTrue(acts(1, 0).get(1).getBoolean("supportGP"));
        String id = waitFor(102, 1).get(0).getString("ext");
        GoogleBridge.initSDK("Obj", "OnMsg");
        // A third init sends a second act 102 message carrying the same ext as the first, so the
        // id is kept rather than read fresh.
        assertEquals(id, waitFor(102, 2).get(1).getString("ext"));
    }

    @Test
    public void referrerIsSentOnceBothItAndTheListenerAreKnown() throws Exception {
        // Nulls the stored listener by reflection, so the bridge has nowhere to send the referrer
        // when it is set.
        setStatic("U3DNotifyClass", null);
        GoogleBridge.appsflyerId = "af1";
        try {
            GoogleBridge.setReferSource("utm;42");
            assertTrue(UnityMessages.all().isEmpty());
            // Registering a listener sends the held referrer at once as act 101, together with
            // appsflyerId.
            GoogleBridge.changeUnityListener("Obj", "OnMsg");
            JSONObject m = acts(101, 0).get(0);
            assertEquals("utm;42", m.getString("ext"));
            assertEquals("af1", m.getString("appsflyerId"));
        } finally {
            // Resets the static referrer; otherwise every later changeUnityListener in setUp would
            // emit an extra act 101 message.
            setStatic("referSource", null);
        }
    }

    @Test
    public void initProductListReportsPricesAndOwnedPurchases() throws Exception {
        // Seeded before initProductList so that setup reports t1 as an owned purchase.
        own("t1", GEM300, 1, false);
        // Four ids go in and three products come out: the unknown id is dropped and the rest keep
        // their order, so GEM60 is at 0, GEM300 at 1 and SUB at 2.
        GoogleBridge.initProductList(GEM60 + ",com.brarotra.aoz.unknown," + GEM300 + "," + SUB);
        idle();
        JSONObject m = acts(100, 0).get(0);
        JSONArray products = m.getJSONArray("products");
        assertEquals(3, products.length());
        assertEquals(GEM60, products.getJSONObject(0).getString("sku"));
        assertEquals("$0.99", products.getJSONObject(0).getString("pri"));
        // pri_num is the numeric price of GEM300, alongside the display string in pri.
        assertEquals(4.99, products.getJSONObject(1).getDouble("pri_num"), 1e-6);
        assertEquals(SUB, products.getJSONObject(2).getString("sku"));
        assertEquals("$2.99", products.getJSONObject(2).getString("pri"));
        assertEquals("USD", m.getString("cur"));
        JSONObject ext = new JSONObject(acts(4, 0).get(0).getString("ext"));
        assertEquals("t1", ext.getString("purchaseToken"));
        assertEquals(GEM300, ext.getString("sku"));
        assertEquals("user-t1", ext.getString("userIdSha256"));
        assertEquals("order-t1", ext.getString("orderIdSha256"));
    }

    @Test
    public void purchasesUpdatedBroadcastReportsNewPurchases() throws Exception {
        // Billing is set up before t2 exists, so t2 can only arrive through the PURCHASES_UPDATED
        // broadcast.
        GoogleBridge.initProductList(GEM60);
        idle();
        own("t2", GEM60, 1, false);
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        idle();
        assertEquals(Set.of("t2"), tokens(4, 0));
    }

    @Test
    public void payRefusesUntilReadyAndReportsTheUnpaidFlow() throws Exception {
        // Before initProductList, pay answers at once with err -100 and needs no idle.
        GoogleBridge.pay("order", GEM60, 0, "user");
        assertEquals(-100, acts(4, 0).get(0).getInt("err"));

        own("t1", GEM300, 1, false);
        GoogleBridge.initProductList(GEM60);
        idle();
        int n = UnityMessages.all().size();
        GoogleBridge.pay("order", GEM60, 0, "user");
        idle();
        // Each pay here yields two act 4 messages: first the owned t1 purchase with err 1, then
        // the outcome of the flow.
        List<JSONObject> paid = acts(4, n);
        assertEquals(1, paid.get(0).getInt("err"));
        assertEquals("t1", new JSONObject(paid.get(0).getString("ext")).getString("purchaseToken"));
        assertEquals(-200, paid.get(1).getInt("err"));
        assertEquals("The purchase flow ended without a payment", paid.get(1).getString("ext"));

        n = UnityMessages.all().size();
        // SUB with type 1 reaches the purchase flow and ends unpaid at index 1; SUB with type 0
        // gives "Product not found" at index 3, after its own t1 report at index 2.
        GoogleBridge.pay("order", SUB, 1, "user");
        idle();
        GoogleBridge.pay("order", SUB, 0, "user");
        idle();
        assertEquals("The purchase flow ended without a payment", acts(4, n).get(1).getString("ext"));
        assertEquals("Product not found: " + SUB, acts(4, n).get(3).getString("ext"));

        n = UnityMessages.all().size();
        // No idle between these calls, so pay runs while the pending query is still queued; its
        // outcome at index 1 carries -301.
        GoogleBridge.queryPendingPurchases();
        GoogleBridge.pay("order", GEM60, 0, "user");
        assertEquals(-301, acts(4, n).get(1).getInt("err"));
    }

    @Test
    public void consumeAndAcknowledgeEndPendingPurchases() throws Exception {
        own("t1", GEM60, 1, false);
        own("t2", SUB, 1, false);
        // t3 has state 2, so only the state-1 purchases t1 and t2 come back as pending act 105
        // messages.
        own("t3", GEM300, 2, false);
        GoogleBridge.initProductList(GEM60);
        idle();
        int n = UnityMessages.all().size();
        GoogleBridge.queryPendingPurchases();
        idle();
        assertEquals(Set.of("t1", "t2"), tokens(105, n));

        // GEM300's only purchase is t3, which has state 2.
        GoogleBridge.consumeProduct(GEM300);
        GoogleBridge.consumeByToken("t1");
        GoogleBridge.consumeByToken("t2");
        idle();
        n = UnityMessages.all().size();
        GoogleBridge.initProductList(GEM60);
        idle();
        // After consuming, t1 is gone, but the subscription t2 is still reported as owned; the
        // query below shows it is no longer pending.
        assertEquals(Set.of("t2"), tokens(4, n));
        GoogleBridge.queryPendingPurchases();
        idle();
        assertTrue(acts(105, n).isEmpty());
    }

    @Test
    public void countryCodeComesFromTheBillingConfig() throws Exception {
        // The country code "US" arrives as act 104 after the looper runs.
        GoogleBridge.GetCountryCodeAsync();
        idle();
        assertEquals("US", acts(104, 0).get(0).getString("ext"));
        GoogleBridge.initProductList(GEM60);
        idle();
        // The country request sends no act 100 of its own; the single act 100 message comes from
        // initProductList.
        assertEquals(1, acts(100, 0).size());

        // With a language-only qualifier the country lookup fails: the second act 104 message has
        // err -200 and the int 6 as ext.
        RuntimeEnvironment.setQualifiers("en");
        GoogleBridge.GetCountryCodeAsync();
        idle();
        assertEquals(-200, acts(104, 0).get(1).getInt("err"));
        assertEquals(6, acts(104, 0).get(1).getInt("ext"));
    }

    @Test
    public void quitForgetsBillingUntilSetUpAgain() throws Exception {
        GoogleBridge.initProductList(GEM60);
        idle();
        // After quit, pay is refused with -100 as if billing had never been set up, and the
        // broadcast below reports nothing: act 4 still holds just that one refusal.
        GoogleBridge.quit();
        idle();
        GoogleBridge.pay("order", GEM60, 0, "user");
        assertEquals(-100, acts(4, 0).get(0).getInt("err"));
        own("t9", GEM60, 1, false);
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        idle();
        int n = UnityMessages.all().size();
        assertEquals(1, acts(4, 0).size());

        GoogleBridge.initProductList(GEM60);
        idle();
        assertEquals(1, acts(100, n).size());
        // t9, seeded while billing was shut down, is reported once initProductList sets billing up
        // again.
        assertEquals(Set.of("t9"), tokens(4, n));
    }

    /** Puts a purchase in the billing stand-in's store, as only a test may. */
    private static void own(String token, String sku, int state, boolean acknowledged) throws Exception {
        // Builds the purchase JSON: orderId is "GPA." plus the token, the single sku goes in
        // productIds, and the account and profile ids are derived from the token, so t1 gives
        // "user-t1" and "order-t1".
        String json = new JSONObject().put("orderId", "GPA." + token).put("productIds", new JSONArray().put(sku))
                .put("purchaseToken", token).put("purchaseState", state).put("acknowledged", acknowledged)
                .put("obfuscatedAccountId", "user-" + token).put("obfuscatedProfileId", "order-" + token).toString();
        // commit() writes synchronously, so the bridge sees the purchase the next time it reads
        // the store.
        RuntimeEnvironment.getApplication().getSharedPreferences("billing_store", 0).edit().putString(token, json).commit();
    }

    /** The messages of the given act, from the from-th message on. */
    private static List<JSONObject> acts(int act, int from) throws Exception {
        List<String> all = UnityMessages.all();
        List<JSONObject> found = new ArrayList<>();
        // from must not exceed the message count or subList throws; every message must be JSON
        // with an int "act", or a JSONException fails the test.
        for (String message : all.subList(from, all.size())) {
            JSONObject m = new JSONObject(message);
            if (m.getInt("act") == act) found.add(m);
        }
        return found;
    }

    /**
     * Collects the purchaseToken from each matching message's ext JSON; the set drops duplicates
     * and order, so the assertions check only which tokens came back.
     */
    private static Set<String> tokens(int act, int from) throws Exception {
        Set<String> tokens = new HashSet<>();
        for (JSONObject m : acts(act, from)) {
            tokens.add(new JSONObject(m.getString("ext")).getString("purchaseToken"));
        }
        return tokens;
    }

    /** The advertising id is read on a background thread. */
    private static List<JSONObject> waitFor(int act, int count) throws Exception {
        // Allows at most 500 rounds of 10 ms, about five seconds, idling the looper each time;
        // after that it returns what it found, even if that is fewer than count.
        for (int i = 0; i < 500 && acts(act, 0).size() < count; i++) {
            Thread.sleep(10);
            idle();
        }
        return acts(act, 0);
    }

    private static void setStatic(String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on GoogleBridge itself, and setAccessible
        // lets it write private statics.
        Field field = GoogleBridge.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void idle() {
        // Runs every task queued on the paused main looper up to now; it does not wait for other
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
