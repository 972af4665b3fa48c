/*
 * Drives the Google Play path of BillingProxy under Robolectric. Each test starts the game
 * activity, gets the proxy by name, installs a billing service with a small sku catalog through
 * PlayStore, and reads back the messages the proxy sends through TestSupport. A step that expects
 * an answer first waits for the named message and then decodes it. Purchases run through a
 * UnityProxyActivity that PlayStore opens and answers, so a test can choose the purchase screen's
 * result.
 */
package net.renroria.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingServiceStandIn;

import net.renroria.PeakUnityActivity;
import net.renroria.TestSupport;
import net.renroria.billing.unity.UnityProxyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {
    /** Not a key of this app: purchase data can never pass the signature check with it. */
    private static final String PUBLIC_KEY = "bm90IGEga2V5";
    private BillingProxy billing;

    @Before
    public void setUp() throws Exception {
        // Reset comes before the activity is built, so the message checks in a test see only what
        // that test produced.
        TestSupport.reset();
        Robolectric.buildActivity(PeakUnityActivity.class).setup();
        billing = BillingProxyFactory.getBillingProxy("BillingAdapter");
    }

    /**
     * The store is installed before initializing, and the test waits for the result. The two
     * entries give a dollar and a euro price text, 990000 and 4990000 micros.
     */
    private InAppBillingServiceStandIn initialized() throws Exception {
        InAppBillingServiceStandIn store = PlayStore.install(PlayStore.sku("coins_100", "$0.99", 990000, "USD"),
                PlayStore.sku("gems_5", "4,99 €", 4990000, "EUR"));
        billing.initializeBilling(PUBLIC_KEY, "");
        TestSupport.awaitMessage("NativeCallInitializeResult");
        return store;
    }

    @Test
    public void initializeAnswersUnityWithOrWithoutTheStore() throws Exception {
        // No billing service is installed yet, so this first result is the failure pair. The later
        // call through initialized() answers true with a null message.
        billing.initializeBilling(PUBLIC_KEY, "");
        TestSupport.awaitMessage("NativeCallInitializeResult");
        assertArrayEquals(new String[]{"false", "Billing service unavailable on device."}, TestSupport.lastDecoded("NativeCallInitializeResult"));

        initialized();
        assertArrayEquals(new String[]{"true", null}, TestSupport.lastDecoded("NativeCallInitializeResult"));
        assertTrue(billing.isGooglePlayBilling());
        assertNull(billing.getMarketUserId());
    }

    @Test
    public void inventoryListsKnownSkusInTheOrderAsked() throws Exception {
        initialized();
        // The middle sku is not in the catalog and is dropped. After the leading true, each known
        // sku gives four fields in the order asked: type p, currency, sku and price from micros,
        // with 4990000 giving 4.99.
        billing.queryInventory(BillingUtil.encode("gems_5", "unknown", "coins_100"));
        TestSupport.awaitMessage("NativeCallQueryInventoryResult");
        assertArrayEquals(new String[]{"true", "p", "EUR", "gems_5", "4.99", "p", "USD", "coins_100", "0.99"},
                TestSupport.lastDecoded("NativeCallQueryInventoryResult"));
    }

    @Test
    public void cancelledPurchaseFailsForThatSkuAndClosesTheProxyActivity() throws Exception {
        initialized();
        // The encoded pair is the sku, then the developer payload.
        billing.startPurchase(BillingUtil.encode("coins_100", "payload-1"));
        UnityProxyActivity proxyActivity = PlayStore.openPurchase();
        // The purchase screen's own result is handed back unchanged, and the checks below expect
        // it to count as a user cancel for coins_100.
        PlayStore.answerPurchaseScreen(proxyActivity);
        TestSupport.awaitMessage("NativeCallPurchaseFail");

        assertArrayEquals(new String[]{String.valueOf(BillingError.USER_CANCELED), "User canceled.", "coins_100", "false"},
                TestSupport.lastDecoded("NativeCallPurchaseFail"));
        // A failed purchase also finishes the proxy activity, and no success message may have been
        // sent.
        assertTrue(proxyActivity.isFinishing());
        assertTrue(TestSupport.messages("NativeCallPurchaseSuccess").isEmpty());
    }

    @Test
    public void purchaseWhoseSignatureFailsTheCheckFails() throws Exception {
        initialized();
        billing.startPurchase(BillingUtil.encode("coins_100", "payload-1"));
        UnityProxyActivity proxyActivity = PlayStore.openPurchase();
        // Response code 0 with purchase data and a signature gets as far as verification, which
        // the key above rejects.
        PlayStore.answer(proxyActivity, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"coins_100\",\"purchaseToken\":\"t1\",\"developerPayload\":\"payload-1\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
        TestSupport.awaitMessage("NativeCallPurchaseFail");

        String[] fail = TestSupport.lastDecoded("NativeCallPurchaseFail");
        // In the fail message, field 2 is the sku and field 1 is the message text.
        assertEquals("coins_100", fail[2]);
        assertTrue(fail[1].contains("Signature verification failed"));
        assertTrue(TestSupport.messages("NativeCallPurchaseSuccess").isEmpty());
    }

    @Test
    public void retryAndConsumeWithNothingToFinish() throws Exception {
        // Before any initialize, retry only logs its refusal, with a trailing true flag.
        billing.retryPurchases();
        assertArrayEquals(new String[]{"Failed to retry purchases, billing is not initialized.", "true"}, TestSupport.lastDecoded("NativeCallLog"));

        InAppBillingServiceStandIn store = initialized();
        // owned, but its signature does not pass the check: left out
        store.addOwnedPurchase("{\"productId\":\"gems_5\",\"purchaseToken\":\"t2\",\"developerPayload\":\"p<=>tx-2\"}", "c2ln");
        // With that purchase dropped, retry reports no unfinished transaction. Consuming an
        // unknown id only logs, and neither call sends a purchase message.
        billing.retryPurchases();
        assertTrue(TestSupport.awaitMessage("NativeCallLog", "There is not any unfinished transaction."));
        billing.consumePurchase("tx-unknown");
        assertTrue(TestSupport.awaitMessage("NativeCallLog", "Consume failed. Can not find purchase for transaction id tx-unknown"));
        assertTrue(TestSupport.messages("NativeCallPurchaseSuccess").isEmpty());
        assertTrue(TestSupport.messages("NativeCallPurchaseFail").isEmpty());
    }
}
