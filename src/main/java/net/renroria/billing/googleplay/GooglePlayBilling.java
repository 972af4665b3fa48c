/*
 * Adapts an in-app billing helper to the PeakBillingInterface. initialize must run first, because
 * the other calls use the helper it creates. The host activity must forward onActivityResult so
 * that a launched purchase flow can finish. Each purchase tags its developer payload with a
 * generated transaction id, and consumePurchase uses that id to find the purchase again, either in
 * the map filled by purchase or in the list left by the last retryPurchases. Results reach callers
 * only through listener callbacks.
 */
package net.renroria.billing.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.renroria.billing.BillingUtil;
import net.renroria.billing.PeakBillingInterface;
import net.renroria.billing.Product;
import net.renroria.billing.googleplay.util.IabHelper;
import net.renroria.billing.googleplay.util.IabResult;
import net.renroria.billing.googleplay.util.Inventory;
import net.renroria.billing.googleplay.util.Logger;
import net.renroria.billing.googleplay.util.Purchase;
import net.renroria.billing.googleplay.util.SkuDetails;

public class GooglePlayBilling implements PeakBillingInterface
{
    /**
     * Created by initialize and null before then. queryInventory, purchase, consumePurchase and
     * retryPurchases use it without a null check, so initialize must come first.
     */
    private IabHelper iabHelper;
    /**
     * Replaced by each successful retryPurchases with every purchase the inventory returned. It
     * stays null until then, which consumePurchase checks before searching it.
     */
    private List<Purchase> pendingPurchases;
    //TODO: do we really need to keep this purchases?
    private Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    /**
     * onActivityResult request code.
     */
    public static final int PURCHASE_REQUEST_CODE = 1041983 + 40028;

    /**
     * Response code for the failure built when the helper field is null as an inventory query
     * finishes.
     */
    public static final int IAB_DEFAULT_ERROR_CODE = -101;

    @Override
    public void initialize(Context activity, String publicKey, final InitializeListener initializeListener)
    {
        iabHelper = new IabHelper(activity, publicKey);
        iabHelper.enableDebugLogging(true);

        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            @Override
            public void onIabSetupFinished(IabResult result)
            {
                // If the field is null when setup reports back, the setup result is passed on as
                // an error whatever it says. Otherwise the result alone picks success or error.
                if (iabHelper == null)
                {
                    initializeListener.onError(result.toBillingError());
                }
                else
                {
                    if (result.isSuccess())
                    {
                        initializeListener.onSuccess();
                    }
                    else
                    {
                        // Oh noes, there was a problem.
                        initializeListener.onError(result.toBillingError());
                    }
                }
            }
        });
        Logger.d("Setup started.");
    }

    /**
     * Google Play version does not support getMarketUserId method.
     * This method will return null every time.
     *
     * @return null
     */
    @Override
    public String getMarketUserId()
    {
        return null;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.purchaseLog("onActivityResult " + requestCode + " " + resultCode + " " + data);
        if (iabHelper == null)
        {
            Logger.purchaseLog("onActivityResult iabHelper is null.");
        }
        else
        {
            // Tells the host whether the helper consumed this result. Before initialize there is
            // no helper, so false is returned.
            return iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
        return false;
    }

    @Override
    public void dispose()
    {
        Logger.d("Disposing GooglePlayBilling.");
        if (iabHelper != null)
        {
            iabHelper.dispose();
        }
    }

    @Override
    public void queryInventory(final String[] skus, final QueryInventoryListener queryInventoryListener)
    {
        iabHelper.queryInventoryAsync(true, Arrays.asList(skus), new IabHelper.QueryInventoryFinishedListener()
        {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv)
            {
                if (iabHelper == null)
                {
                    queryInventoryListener.onError(new IabResult(IAB_DEFAULT_ERROR_CODE, "IabHelper is NULL.").toBillingError());
                }
                else if (result.isFailure())
                {
                    queryInventoryListener.onError(result.toBillingError());
                }
                else
                {
                    // Products keep the order of the skus array, and SKUs without details are
                    // skipped. For example, skus {"a","b"} with details only for "b" gives a
                    // one-element list, while a duplicated SKU gives a duplicated product.
                    List<Product> products = new ArrayList<Product>(skus.length);

                    for (String productId : skus)
                    {
                        SkuDetails product = inv.getSkuDetails(productId);
                        if (product != null)
                        {
                            products.add(product.toProduct());
                        }
                    }
                    queryInventoryListener.onSuccess(products);
                }
            }
        });
    }

    @Override
    public void purchase(final Context activity, final String sku, String payload, final PurchaseListener purchaseListener)
    {
        // Generating unique id to identify approved transaction.
        final String transactionId = BillingUtil.generateTransactionId();

        // The id travels inside the developer payload, so it can be recovered later from any
        // purchase the store returns, including ones found by retryPurchases.
        String payloadWithTransactionId = BillingUtil.appendTransactionIdToPayload(payload, transactionId);

        // The Context must really be an Activity, or this cast throws. The request code lets
        // onActivityResult hand the result back to the helper.
        iabHelper.launchPurchaseFlow((Activity) activity, sku, PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener()
        {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info)
            {
                if (result.isSuccess())
                {
                    // The purchase is kept under its transaction id so that consumePurchase can
                    // find it without another inventory query.
                    purchases.put(transactionId, info);
                    // The transaction id is stripped so the listener sees the payload the caller
                    // passed in. The final false contrasts with retryPurchases, which passes true
                    // for purchases found in the inventory.
                    String developerPayload = BillingUtil.extractOriginalPayload(info.getDeveloperPayload());
                    purchaseListener.onSuccess(transactionId, sku, developerPayload, info.getOriginalJson(), info.getSignature(), false);
                }
                else
                {
                    // handle error
                    purchaseListener.onError(result.toBillingError());
                }
            }
        },
        payloadWithTransactionId);
    }

    @Override
    public void consumePurchase(final String transactionId)
    {
        // Looks for the purchase made in this session first, then falls back to the purchases
        // loaded by the last retryPurchases.
        Purchase info = purchases.get(transactionId);
        if (info == null && pendingPurchases != null)
        {
            for (Purchase pp : pendingPurchases)
            {
                String developerPayload = pp.getDeveloperPayload();
                String ppTransactionId = BillingUtil.extractTransactionIdFromPayload(developerPayload);
                // The loop does not stop at a match, so if several pending purchases carry the
                // same id, the last one is used.
                if (transactionId.equals(ppTransactionId))
                {
                    info = pp;
                }
            }
        }
        // An unknown id is only logged, and no callback or exception reaches the caller.
        if (info == null)
        {
            Logger.w("Consume failed. Can not find purchase for transaction id " + transactionId);
        }
        else
        {
            iabHelper.consumeAsync(info, new IabHelper.OnConsumeFinishedListener()
            {
                @Override
                public void onConsumeFinished(Purchase purchaseInfo, IabResult result)
                {
                    // Only success is logged. A failed consume produces no further action here.
                    if (result != null && result.isSuccess())
                    {
                        Logger.purchaseLog("Consumed purchase[" + purchaseInfo + "] transactionId[" + transactionId + "]");
                    }
                }
            });
        }
    }

    @Override
    public void retryPurchases(final PurchaseListener listener)
    {
        // Asks the helper for the current inventory without naming SKUs, and reports what it holds
        // as purchases still to be finished.
        iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener()
        {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv)
            {
                if (result.isFailure())
                {
                    Logger.w("Retry purchases failed. " + result);
                    listener.onError(result.toBillingError());
                }
                else
                {
                    // The previous pending list is overwritten, so consumePurchase only searches
                    // the purchases from the latest retry.
                    pendingPurchases = inv.getAllPurchases();
                    // When nothing is pending, the listener gets no callback at all, neither
                    // success nor error.
                    if (pendingPurchases == null || pendingPurchases.isEmpty())
                    {
                        Logger.d("There is not any unfinished transaction.");
                    }
                    else
                    {
                        for (Purchase purchase : pendingPurchases)
                        {
                            String developerPayload = purchase.getDeveloperPayload();
                            String originalPayload = BillingUtil.extractOriginalPayload(developerPayload);
                            String transactionId = BillingUtil.extractTransactionIdFromPayload(developerPayload);
                            Logger.d("pending transaction id " + transactionId);
                            // Each pending purchase gets its own onSuccess call with the same
                            // original payload and transaction id split that purchase applies.
                            listener.onSuccess(transactionId, purchase.getSku(), originalPayload, purchase.getOriginalJson(), purchase.getSignature(), true);
                        }
                    }
                }
            }
        });
    }
}
