/*
 * Tests AmazonBilling against an Appstore object that holds a user, a marketplace, products,
 * receipts and a fulfillments list, and records each listener call as one line in Recorder. Store
 * answers arrive only after idle() runs the main looper, so a check made before idle() sees only
 * what was answered at once. A purchase stays in the billing object's purchase database from its
 * start until it is consumed or fails. The retry test edits that database directly to stage rows
 * with and without receipts.
 */
package net.renroria.billing.amazon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.amazon.appstore.AmazonAppstoreStandIn;

import java.util.ArrayList;
import java.util.List;

import net.renroria.PeakUnityActivity;
import net.renroria.TestSupport;
import net.renroria.billing.BillingError;
import net.renroria.billing.BillingProxy;
import net.renroria.billing.BillingProxyFactory;
import net.renroria.billing.PeakBillingInterface;
import net.renroria.billing.Product;
import net.renroria.billing.amazon.util.SQLitePurchaseDatabase;
import net.renroria.billing.amazon.util.sqlite.AmazonPurchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonBillingTest {
    private Activity activity;
    private AmazonAppstoreStandIn store;
    private AmazonBilling billing;
    /**
     * One recorder is shared by every billing object in a test, so last() reads the newest answer
     * from whichever object gave it.
     */
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        activity = Robolectric.buildActivity(PeakUnityActivity.class).setup().get();
        // Takes a user id and a marketplace. A null user makes initialize fail, and US gives USD.
        store = new AmazonAppstoreStandIn("amzn-user-1", "US");
        store.addProduct("coins_100", "$0.99", "100 coins");
        billing = initialized(store);
    }

    private AmazonBilling initialized(AmazonAppstoreStandIn appstore) {
        AmazonBilling amazon = new AmazonBilling(appstore);
        amazon.initialize(activity, "unused", recorder);
        // Lets the user-data answer arrive before the object is handed back, so recorder.last()
        // already holds the initialize result.
        idle();
        return amazon;
    }

    @Test
    public void initializeGetsTheUserOrFails() {
        assertEquals("success", recorder.last());
        assertEquals("amzn-user-1", billing.getMarketUserId());

        AmazonBilling signedOut = initialized(new AmazonAppstoreStandIn(null, "US"));
        // 304 is appended to the message for the failed user-data request, while the error code
        // field stays 0.
        assertEquals("error 0 Failed to get amazon user data.(304)", recorder.last());
        assertNull(signedOut.getMarketUserId());
    }

    @Test
    public void inventoryHasTheMarketplaceCurrencyAndPriceInMicros() {
        // The unknown sku is skipped. US maps to USD, and $0.99 becomes price string 0.99 while
        // the store text is kept as the price with currency.
        billing.queryInventory(new String[]{"coins_100", "unknown"}, recorder);
        idle();
        assertEquals("products [USD coins_100 0.99 $0.99]", recorder.last());

        AmazonAppstoreStandIn germany = new AmazonAppstoreStandIn("amzn-user-2", "DE");
        germany.addProduct("coins_100", "1,99 €", "100 coins");
        initialized(germany).queryInventory(new String[]{"coins_100"}, recorder);
        idle();
        // In DE, 1,99 € parses to 1.99 and the currency is EUR.
        assertEquals("products [EUR coins_100 1.99 1,99 €]", recorder.last());

        // An empty list fails at once with 305, with no idle() needed. A store with no user fails
        // only after its answer arrives, with 307.
        billing.queryInventory(new String[0], recorder);
        assertEquals("error 0 Sku list is empty.(305)", recorder.last());
        initialized(new AmazonAppstoreStandIn(null, "US")).queryInventory(new String[]{"coins_100"}, recorder);
        idle();
        assertEquals("error 0 onProductDataResponse: failed(307)", recorder.last());
    }

    @Test
    public void unpaidPurchaseFailsAndFreesTheSku() {
        // Starting a purchase writes a row for the sku with its payload before the store answers,
        // so a second purchase of the same sku is refused with 301.
        billing.purchase(activity, "coins_100", "payload-1", recorder);
        AmazonPurchase row = billing.getPurchaseDatabase().getPurchaseBySku("coins_100");
        assertEquals("payload-1", row.getDeveloperPayload());
        assertFalse(row.isChecksumError());
        billing.purchase(activity, "coins_100", "payload-2", recorder);
        assertTrue(recorder.last(), recorder.last().startsWith("error 0 There is an active purchase in memory"));
        assertTrue(recorder.last().endsWith("(301)"));

        // No receipt was set, so the store answers FAILED. The row is deleted, which frees the sku
        // for payload-3.
        idle();
        assertEquals("error 0 Purchase failed(FAILED)", recorder.last());
        assertNull(billing.getPurchaseDatabase().getPurchaseBySku("coins_100"));
        billing.purchase(activity, "coins_100", "payload-3", recorder);
        idle();
        assertEquals("error 0 Purchase failed(FAILED)", recorder.last());
    }

    @Test
    public void paidPurchaseSucceedsAndConsumingFulfillsIt() {
        // A receipt set before the purchase makes the store answer success with it.
        store.setReceipt("coins_100", "receipt-1");
        billing.purchase(activity, "coins_100", "payload-1", recorder);
        idle();
        String transactionId = billing.getPurchaseDatabase().getPurchaseBySku("coins_100").getTransactionId();
        // The fields are transaction id, sku, payload, receipt id, an empty signature (hence the
        // two spaces) and retry false.
        assertEquals("success " + transactionId + " coins_100 payload-1 receipt-1  false", recorder.last());
        assertEquals(transactionId, billing.getPurchaseDatabase().getPurchaseByReceiptId("receipt-1").getTransactionId());

        // Consuming an unknown transaction sends nothing to the store. The real one sends one
        // FULFILLED fulfillment and empties the database, and a repeat finds no row and sends
        // nothing more.
        billing.consumePurchase("another-transaction");
        assertTrue(store.fulfillments.isEmpty());
        billing.consumePurchase(transactionId);
        assertArrayEquals(new String[]{"receipt-1", "FULFILLED"}, store.fulfillments.get(0));
        assertTrue(billing.getPurchaseDatabase().fetchAll().isEmpty());
        billing.consumePurchase(transactionId);
        assertEquals(1, store.fulfillments.size());
    }

    @Test
    public void retryMatchesReceiptsByReceiptIdThenSkuAndDropsTheRest() {
        store.addProduct("gems_5", "$4.99", "5 gems");
        store.addProduct("chips", "$1.99", "chips");
        store.addProduct("stars", "$2.99", "stars");
        store.setReceipt("coins_100", "receipt-1");
        billing.purchase(activity, "coins_100", "payload-1", recorder);
        idle();
        // Four cases are staged. coins_100 is bought normally with receipt-1, gems_5 has a row
        // whose receipt exists only at the store, chips has a stored receipt whose payload is then
        // changed, and stars has a store receipt but no row.
        SQLitePurchaseDatabase db = (SQLitePurchaseDatabase) billing.getPurchaseDatabase();
        db.add(new AmazonPurchase("tx-gems", "gems_5", "payload-gems"));
        store.setReceipt("gems_5", "receipt-2");
        AmazonPurchase chips = new AmazonPurchase("tx-chips", "chips", "payload-chips");
        db.add(chips);
        chips.setReceipt(store.setReceipt("chips", "receipt-3"));
        db.update(chips);
        // Changing the payload after the update breaks that row's checksum.
        db.getDbHelper().modifyPayloadForTest("receipt-3", "tampered");
        store.setReceipt("stars", "receipt-4");

        // A new AmazonBilling on the same store, reading the same database. The earlier calls are
        // cleared so the indices below count only retry answers.
        AmazonBilling restarted = initialized(store);
        recorder.calls.clear();
        restarted.retryPurchases(recorder);
        idle();
        String coins = db.getPurchaseBySku("coins_100").getTransactionId();
        // coins_100 matches by receipt id and gems_5 by sku, and both come back with retry true.
        // chips fails with 303, and stars has no row and gets no listener call.
        assertEquals("success " + coins + " coins_100 payload-1 receipt-1  true", recorder.calls.get(0));
        assertEquals("success tx-gems gems_5 payload-gems receipt-2  true", recorder.calls.get(1));
        assertEquals("error 0 Checksum failed(303)", recorder.calls.get(2));
        assertEquals(3, recorder.calls.size());
        // Matching by sku also stores the receipt on the row.
        assertEquals("receipt-2", db.getPurchaseBySku("gems_5").getReceipt().getReceiptId());
        List<String> fulfilled = new ArrayList<String>();
        for (String[] fulfillment : store.fulfillments) {
            fulfilled.add(fulfillment[0]);
        }
        // Only the two receipts with no usable row, the tampered one and the unknown one, are
        // fulfilled at the store. The matched ones are not fulfilled by retry.
        assertEquals(java.util.Arrays.asList("receipt-3", "receipt-4"), fulfilled);
    }

    /** The one test with the real Appstore SDK: with no Appstore here it answers FAILED after its retries. */
    @Test
    public void billingProxySelectsAmazonForAnAmazonMarket() throws Exception {
        BillingProxy proxy = BillingProxyFactory.getBillingProxy("BillingAdapter");
        // The market name AmazonAppstore selects the Amazon path, so isGooglePlayBilling is false
        // and the initialize answer carries the 304 failure.
        proxy.initializeBilling("unused", "AmazonAppstore");
        assertFalse(proxy.isGooglePlayBilling());
        assertTrue(TestSupport.awaitMessage("NativeCallInitializeResult"));
        assertArrayEquals(new String[]{"false", "Failed to get amazon user data.(304)"}, TestSupport.lastDecoded("NativeCallInitializeResult"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records every listener call as one line. */
    private static class Recorder implements PeakBillingInterface.InitializeListener, PeakBillingInterface.QueryInventoryListener,
            PeakBillingInterface.PurchaseListener {
        /**
         * Listener calls in the order they came, read by index or through last().
         */
        final List<String> calls = new ArrayList<String>();

        String last() {
            // Throws if no call has been recorded yet.
            return calls.get(calls.size() - 1);
        }

        @Override
        public void onSuccess() {
            calls.add("success");
        }

        @Override
        public void onSuccess(List<Product> products) {
            StringBuilder line = new StringBuilder("products");
            for (Product p : products) {
                // One bracket per product: currency, sku, price string, then price with currency.
                line.append(" [").append(p.getCurrency()).append(' ').append(p.getSku()).append(' ')
                        .append(p.getPriceString()).append(' ').append(p.getPriceWithCurrency()).append(']');
            }
            calls.add(line.toString());
        }

        @Override
        public void onSuccess(String transactionId, String sku, String payload, String receiptId, String signature, boolean retry) {
            calls.add("success " + transactionId + " " + sku + " " + payload + " " + receiptId + " " + signature + " " + retry);
        }

        @Override
        public void onError(BillingError error) {
            calls.add("error " + error.getErrorCode() + " " + error.getMessage());
        }
    }
}
