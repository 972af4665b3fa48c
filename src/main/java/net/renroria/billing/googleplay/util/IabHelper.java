/*
 * Queries, purchases and consumes all read the bound service field, so startSetup must connect
 * first; while that field is null they answer BILLING_UNAVAILABLE. Each query or consume runs on
 * its own new thread and posts its listener call through mainHandler. A purchase keeps its request
 * code and listener in fields until handleActivityResult takes them. Every purchase placed in an
 * Inventory or handed to a purchase listener has passed verifyPurchase against publicKeyBase64.
 * dispose unbinds the service and forgets a pending purchase listener.
 */
package net.renroria.billing.googleplay.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API 3). Setup binds the service; queries and
 * consumes run on a worker thread and answer on the main thread; a purchase starts the store's
 * purchase screen, whose result comes back through handleActivityResult. Purchase data counts
 * only with a valid signature (SHA1withRSA) from the app's base64 public key.
 */
public class IabHelper {
    /**
     * Only these two store codes are named here; any other store code is passed through unchanged
     * as an IabResult's response.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Local codes are negative, and each names the step that failed; for example, -1003 means a
     * signature did not verify and -1007 means a purchase had no token to consume.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    /**
     * Every check, query and buy call passes API_VERSION with the in-app item type, so only in-app
     * items are handled here.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * setPackage pins the bind to the store package, so the action alone cannot reach another
     * app's service.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String VENDING_PACKAGE = "com.android.vending";
    /** The store answers at most this many skus in one details request. */
    private static final int SKU_DETAILS_BATCH = 20;

    /**
     * This is the application context, taken in the constructor. It binds and unbinds the service
     * and supplies the package name sent with every store call.
     */
    private final Context context;
    private final String publicKeyBase64;
    /**
     * Async queries and consumes post their listener calls here, so listeners run on the main
     * thread whichever worker finished the job.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    /**
     * Worker threads read this field while the main thread's connection callbacks set or clear it.
     * Each method copies it into a local once, so a disconnect cannot change it between the null
     * check and its use.
     */
    private volatile IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * launchPurchaseFlow sets this field and purchaseListener together; handleActivityResult
     * clears the listener. A null listener means no purchase is in flight.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * With an empty key, verifyPurchase rejects everything. Queries then list no purchases, and
     * every result the store reports as OK ends in VERIFICATION_FAILED.
     */
    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.publicKeyBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /**
     * Binds the billing service and checks that it supports in-app items. Without the service on
     * the device the listener gets BILLING_UNAVAILABLE.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The listener is answered from the connection callback after the system connects, not
        // before startSetup returns. It is answered again if the service reconnects later.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                // asInterface returns null for a null binder, and that case is reported as billing
                // unavailable.
                if (service == null) {
                    listener.onIabSetupFinished(unavailable());
                    return;
                }
                try {
                    // A non-OK code becomes the result's response, so the caller sees the store's
                    // own reason.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(response == BILLING_RESPONSE_RESULT_OK
                            ? new IabResult(response, "Setup successful.")
                            : new IabResult(response, "Error checking for billing v3 support."));
                } catch (Exception e) {
                    // Any exception from the check, not only a remote one, is reported with the
                    // remote-exception code.
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // While this is null, queries, purchases and consumes report unavailable until the
                // system connects again.
                service = null;
            }
        };
        Intent serviceIntent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
        // When bindService refuses, onServiceConnected never runs, so the listener is answered
        // here, synchronously, exactly once.
        if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            // Cleared so that dispose does not unbind a connection that was never bound.
            serviceConnection = null;
            listener.onIabSetupFinished(unavailable());
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        // After dispose, a late activity result finds purchaseListener null, and
        // handleActivityResult returns false for it.
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
        service = null;
        purchaseListener = null;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // Owned purchases only; no sku details are fetched.
        queryInventoryAsync(false, null, listener);
    }

    /**
     * Owned purchases, and with querySkuDetails the details of the given skus.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
                                    final QueryInventoryFinishedListener listener) {
        // Each call starts a new thread and fills its own Inventory, so two queries can run at the
        // same time without sharing results.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(inventory);
                    // Details are fetched only after the purchase query succeeds. A failure in
                    // either step ends the query with that step's result.
                    if (result.isSuccess() && querySkuDetails && skus != null) {
                        result = querySkuDetails(inventory, skus);
                    }
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory. " + e);
                }
                final IabResult finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the listener gets a null inventory, even when purchases had
                        // already been added before the details step failed.
                        listener.onQueryInventoryFinished(finalResult, finalResult.isSuccess() ? inventory : null);
                    }
                });
            }
        }, "IabHelper-query").start();
    }

    private IabResult queryPurchases(Inventory inventory) throws Exception {
        IInAppBillingService billing = service;
        if (billing == null) {
            return unavailable();
        }
        // The null continuation token asks for the first page of owned items.
        Bundle owned = billing.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = getResponseCode(owned);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error refreshing inventory (querying owned items).");
        }
        ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // Both lists must be present, because entries are paired by index: data i is checked
        // against signature i.
        if (purchaseData == null || signatures == null) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
        }
        for (int i = 0; i < purchaseData.size(); i++) {
            // A purchase whose signature fails is left out, and this is logged only when debug
            // logging is on. The query still reports success.
            if (verifyPurchase(purchaseData.get(i), signatures.get(i))) {
                inventory.addPurchase(new Purchase(purchaseData.get(i), signatures.get(i)));
            } else {
                logDebug("Purchase signature verification FAILED, purchase left out.");
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private IabResult querySkuDetails(Inventory inventory, List<String> skus) throws Exception {
        IInAppBillingService billing = service;
        // Skus go out in slices of SKU_DETAILS_BATCH. For example, 45 skus make three requests,
        // for indices 0-19, 20-39 and 40-44, since min(45, 60) = 45.
        for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH) {
            Bundle query = new Bundle();
            // subList is copied because the bundle only stores an ArrayList.
            query.putStringArrayList("ITEM_ID_LIST",
                    new ArrayList<String>(skus.subList(start, Math.min(skus.size(), start + SKU_DETAILS_BATCH))));
            Bundle details = billing.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
            int response = getResponseCode(details);
            // A failed slice ends the whole query. Details added by earlier slices stay in the
            // inventory, but the listener is then given null.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying prices of items).");
            }
            ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
            if (list == null) {
                return new IabResult(IABHELPER_BAD_RESPONSE, "getSkuDetails() returned a bundle with neither an error nor a detail list.");
            }
            for (String json : list) {
                inventory.addSkuDetails(new SkuDetails(json));
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Starts the store's purchase screen for requestCode; the host activity hands its result to
     * handleActivityResult, which answers the listener.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // Checked on the calling thread. With no service, the listener is answered at once and no
        // screen opens.
        IInAppBillingService billing = service;
        if (billing == null) {
            listener.onIabPurchaseFinished(unavailable(), null);
            return;
        }
        try {
            Bundle buyIntentBundle = billing.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Both the code and the listener are stored before the screen starts, because
            // handleActivityResult matches its result against them.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // With zero flags and an empty fill-in intent, the sender's intent starts unchanged.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Cleared so that a later activity result with the same code cannot answer this
            // listener a second time.
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent. " + e), null);
        }
    }

    /**
     * True when the result belongs to the purchase in flight (it is then answered), else false.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or any result that arrives when no purchase is in
        // flight, are left for the caller to handle.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // The field is cleared before any answer, so each purchase is answered at most once, even
        // if the listener starts another flow.
        purchaseListener = null;

        // Cancel is tested before null data, so backing out with no data is reported as the user
        // cancelling.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
        } else if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        } else {
            // The code comes from the intent's extras; a missing code counts as OK in
            // getResponseCode.
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
            } else if (!verifyPurchase(purchaseData, signature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
            } else {
                // The Purchase constructor throws on malformed JSON. That case is reported as
                // BAD_RESPONSE even though the signature checked out.
                try {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData, signature));
                } catch (Exception e) {
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                }
            }
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Runs on a new thread for each call. The listener gets the same Purchase object back on
        // the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                IInAppBillingService billing = service;
                if (billing == null) {
                    result = unavailable();
                } else if (TextUtils.isEmpty(purchase.getToken())) {
                    result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                } else {
                    try {
                        int response = billing.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                        // The store's code passes through unchanged; only 0 counts as consumed.
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Successful consume of sku " + purchase.getSku()
                                : "Error consuming sku " + purchase.getSku());
                    } catch (Exception e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. " + e);
                    }
                }
                final IabResult finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }, "IabHelper-consume").start();
    }

    private boolean verifyPurchase(String signedData, String signature) {
        // Empty data, an empty signature or an empty key fail verification before anything is
        // parsed.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(publicKeyBase64)) {
            return false;
        }
        try {
            // The key is decoded and parsed on every call. A malformed key throws and counts as a
            // failed check.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKeyBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON text, which is why Purchase
            // keeps the original string.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("Signature check failed: " + e);
            // Every exception counts as unverified, so verification never throws to its callers.
            return false;
        }
    }

    /**
     * The store may answer the code as an Integer or a Long; no code means OK.
     */
    private static int getResponseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        // Integer 5 and Long 5L both give 5. A code of any other type, such as a String, gives
        // IABHELPER_BAD_RESPONSE.
        if (code instanceof Number) {
            return ((Number) code).intValue();
        }
        return code == null ? BILLING_RESPONSE_RESULT_OK : IABHELPER_BAD_RESPONSE;
    }

    private static IabResult unavailable() {
        return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Logger.d("%s", message);
        }
    }
}
