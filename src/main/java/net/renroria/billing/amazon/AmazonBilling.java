/*
 * Adapts the Amazon in-app purchasing callbacks to the PeakBillingInterface contract, keeping a
 * local purchase database so a purchase can be matched to its receipt across sessions. Each public
 * request stores its listener and sends an asynchronous call through AmazonInterface; the matching
 * PurchasingListener callback later reports to that listener. initialize must run first: it
 * creates the database and asks for user data, whose marketplace later sets the product currency.
 * A purchase is written to the database before the store call, gains its receipt in
 * onPurchaseResponse, and is removed once consumePurchase notifies fulfillment, while
 * retryPurchases replays receipts the store reports as pending.
 */
package net.renroria.billing.amazon;

import android.content.Context;
import android.content.Intent;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.renroria.billing.BillingError;
import net.renroria.billing.BillingUtil;
import net.renroria.billing.PeakBillingInterface;
import net.renroria.billing.amazon.util.AmazonUtils;
import net.renroria.billing.amazon.util.PurchaseDatabase;
import net.renroria.billing.amazon.util.SQLitePurchaseDatabase;
import net.renroria.billing.amazon.util.sqlite.AmazonPurchase;
import net.renroria.billing.googleplay.util.Logger;

public class AmazonBilling implements PeakBillingInterface, PurchasingListener {

    public static final String SIGNATURE = "";

    /**
     * Every store call goes through this field, so the one-argument constructor can supply any
     * other AmazonInterface implementation.
     */
    private AmazonInterface purchasingService;
    /**
     * Created in initialize, so initialize must precede the purchase, consume and retry paths that
     * read it.
     */
    private PurchaseDatabase purchaseDatabase;
    private String amazonUserId;
    /**
     * Set from the user data response and read by toPeakProduct to pick the currency code.
     */
    private String marketPlace;

    /**
     * The initialize and query listeners serve one response each and are cleared after it; the
     * purchase and retry listeners stay until the next purchase or retryPurchases call replaces
     * them.
     */
    private PeakBillingInterface.InitializeListener initializeListener;
    private PeakBillingInterface.PurchaseListener purchaseListener;
    private PeakBillingInterface.PurchaseListener retryPurchaseListener;
    private PeakBillingInterface.QueryInventoryListener queryInventoryListener;

    /**
     * The single in-flight purchase: while it is non-null, purchase refuses new requests, and it
     * is cleared by consumePurchase or a failed purchase response.
     */
    private AmazonPurchase onGoingPurchase;

    public AmazonBilling() {
        this.purchasingService = new AmazonPurchasingService();
    }

    public AmazonBilling(AmazonInterface purchasingService) {
        this.purchasingService = purchasingService;
    }

    @Override
    public void initialize(Context activity, String key, InitializeListener initializeListener) {
        Logger.d("Initializing amazon billing...");
        // The database is created here, so no purchase state exists before initialize.
        this.purchaseDatabase = new SQLitePurchaseDatabase(activity);

        this.initializeListener = initializeListener;
        // initializeListener is stored and this object is registered before getUserData, so the
        // user data response has a receiver and a listener to report to.
        purchasingService.registerListener(activity, this);
        purchasingService.getUserData();
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Amazon delivers results through PurchasingListener callbacks rather than activity
        // results, so nothing is consumed here.
        return false;
    }

    @Override
    public void dispose() {
        /* Do nothing */
    }

    @Override
    public void queryInventory(String[] skus, QueryInventoryListener queryInventoryListener) {
        // An empty request fails synchronously and leaves any earlier queryInventoryListener in
        // place.
        if (skus == null || skus.length == 0) {
            queryInventoryListener.onError(BillingError.internalError(BillingError.AMAZON_SKU_EMPTY, "Sku list is empty."));
            return;
        }

        this.queryInventoryListener = queryInventoryListener;
        // Duplicate SKUs collapse in the set; for example {"a","a","b"} is sent as two SKUs.
        final Set<String> skuList = new HashSet<>(Arrays.asList(skus));
        purchasingService.getProductData(skuList);
    }

    @Override
    public void purchase(Context activity, String sku, String developerPayload, PurchaseListener purchaseListener) {
        // Two guards keep one purchase at a time: one held in memory, and one per SKU in the
        // database that may remain from an earlier session.
        if (this.onGoingPurchase != null) {
            purchaseListener.onError(BillingError.internalError(BillingError.AMAZON_ERROR_ANOTHER_ACTIVE_TRANSACTION, "There is an active purchase in memory " + this.onGoingPurchase));
            return;
        }

        AmazonPurchase purchaseBySku = purchaseDatabase.getPurchaseBySku(sku);
        if (purchaseBySku != null) {
            purchaseListener.onError(BillingError.internalError(BillingError.AMAZON_ERROR_ANOTHER_ACTIVE_TRANSACTION, "There is an active purchase in db " + purchaseBySku));
            return;
        }

        final String transactionId = BillingUtil.generateTransactionId();
        this.purchaseListener = purchaseListener;
        this.onGoingPurchase = new AmazonPurchase(transactionId, sku, developerPayload);
        // The purchase is persisted before the store is called so onPurchaseResponse and retries
        // can find it by SKU; if the write fails, the store is never called.
        boolean success = purchaseDatabase.add(onGoingPurchase);
        if (success) {
            purchasingService.purchase(sku);
        } else {
            purchaseListener.onError(BillingError.internalError(BillingError.AMAZON_CODE_DB_FAILURE, "Failed to persist purchase data."));
        }
    }

    @Override
    public void consumePurchase(String transactionID) {
        //get from memory
        AmazonPurchase purchase = onGoingPurchase;

        //try to get from db
        if (purchase == null) {
            // The database fallback covers purchases not held in memory, such as ones from an
            // earlier session or delivered through retryPurchases.
            purchase = purchaseDatabase.getPurchaseByTransactionId(transactionID);
        }

        if (purchase == null) {
            Logger.w("Consume failed. purchase not found " + transactionID);
            return;
        }

        // The id must match exactly; when memory holds another transaction, no database lookup
        // follows and the consume is skipped.
        if (!transactionID.equals(purchase.getTransactionId())) {
            Logger.w("Transaction id " + transactionID + " mismatch. Can not consume purchase.");
            return;
        }

        // Without a receipt there is nothing to fulfil, so the database record stays, though the
        // in-memory slot is still cleared below.
        Receipt receipt = purchase.getReceipt();
        if (receipt != null) {
            consumePurchaseByReceipt(receipt);
        }

        this.onGoingPurchase = null;
    }

    @Override
    public void retryPurchases(PurchaseListener listener) {
        // Passing false requests only updates since the previous call; the receipts arrive in
        // onPurchaseUpdatesResponse.
        this.retryPurchaseListener = listener;
        purchasingService.getPurchaseUpdates(false);
    }

    /**
     * The store is told the receipt is fulfilled before the local record with that receipt id is
     * deleted.
     */
    private void consumePurchaseByReceipt(Receipt receipt) {
        if (receipt != null) {
            String receiptId = receipt.getReceiptId();
            //call notify fulfillment
            purchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
            purchaseDatabase.deleteByReceiptId(receiptId);
            Logger.i("Purchase consumed " + receiptId);
        }
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        Logger.d(
                "onGetUserDataResponse: requestId ("
                        + response.getRequestId()
                        + ") userIdRequestStatus: "
                        + status + ")");

        // Only SUCCESSFUL, FAILED and NOT_SUPPORTED are handled; any other status notifies no one,
        // but the listener is still cleared below.
        switch (status) {
            case SUCCESSFUL:
                final UserData currentUser = response.getUserData();
                Logger.d("onUserDataResponse: get user id ("
                        + currentUser.getUserId()
                        + ", marketplace ("
                        + currentUser.getMarketplace()
                        + ") ");
                // These values back getMarketUserId and the currency lookup in toPeakProduct.
                this.amazonUserId = currentUser.getUserId();
                this.marketPlace = currentUser.getMarketplace();

                if (initializeListener != null) {
                    initializeListener.onSuccess();
                }
                break;
            case FAILED:
            case NOT_SUPPORTED:
                Logger.d("onUserDataResponse failed, status code is " + status);
                if (initializeListener != null) {
                    initializeListener.onError(BillingError.internalError(BillingError.AMAZON_ERROR_USER_DATA_FAILED, "Failed to get amazon user data."));
                }
                break;
        }
        // Clearing makes the initialize callback fire at most once per initialize call.
        initializeListener = null;
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        Logger.d("onProductDataResponse: RequestStatus (" + status + ")");

        switch (status) {
            case SUCCESSFUL:
                logUnavailableSkus(response);
                Map<String, Product> productData = response.getProductData();
                // Each Amazon Product is converted to the library's own Product; order follows the
                // map's values, not the requested SKU order.
                final List<net.renroria.billing.Product> products = new ArrayList<>(productData.size());
                for (Product product : productData.values()) {
                    products.add(toPeakProduct(product));
                }
                if (queryInventoryListener != null) {
                    queryInventoryListener.onSuccess(products);
                }
                break;
            case FAILED:
            case NOT_SUPPORTED:
                Logger.i("onProductDataResponse: failed. status : " + status);
                if (queryInventoryListener != null) {
                    queryInventoryListener.onError(BillingError.internalError(BillingError.AMAZON_PRODUCT_DATA_FAILED, "onProductDataResponse: failed"));
                }
                break;
        }
        // Cleared after every response, so a later product response reaches no listener until
        // queryInventory sets a new one.
        queryInventoryListener = null;
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        final String requestId = response.getRequestId().toString();
        final String userId = response.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
        Logger.i("onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")");

        switch (status) {
            case SUCCESSFUL:
            // ALREADY_PURCHASED takes the same path as success, so the caller receives the receipt
            // and can consume it.
            case ALREADY_PURCHASED:
                Receipt receipt = response.getReceipt();
                Logger.i("onPurchaseResponse: receipt json:" + receipt.toJSON());

                // With nothing in memory, for example after a restart, the database record for the
                // receipt's SKU is adopted as the ongoing purchase.
                if (onGoingPurchase == null) {
                    //try next one
                    onGoingPurchase = purchaseDatabase.getPurchaseBySku(receipt.getSku());
                }

                // A receipt with no local record is reported as an error to the listener and then
                // fulfilled and deleted at once.
                if (onGoingPurchase == null) {
                    if (purchaseListener != null) {
                        purchaseListener.onError(BillingError.internalError(BillingError.AMAZON_ON_GOING_PURCHASE_NOT_FOUND, "ongoing purchase not found."));
                    }
                    //consume pending transaction
                    consumePurchaseByReceipt(receipt);
                    break;
                }

                //put receipt to ongoing transaction
                onGoingPurchase.setReceipt(receipt);
                //update it
                purchaseDatabase.update(onGoingPurchase);

                // The caller receives the transaction id to pass to consumePurchase, which finds
                // the receipt on onGoingPurchase; the last argument is false here and true for
                // retried purchases.
                if (purchaseListener != null) {
                    purchaseListener.onSuccess(
                            onGoingPurchase.getTransactionId(),
                            onGoingPurchase.getReceipt().getSku(),
                            onGoingPurchase.getDeveloperPayload(),
                            receipt.getReceiptId(),
                            "",
                            false);
                }
                break;

            case INVALID_SKU:
            case FAILED:
            case NOT_SUPPORTED:
                Logger.w("onPurchaseResponse: failed. Notify application...");
                handlePurchaseError(status, "Purchase failed");
                break;
            // Statuses outside the listed cases follow the same cleanup and error path as the
            // failures above.
            default:
                Logger.w("onPurchaseResponse : Unexpected status received. " + status);
                handlePurchaseError(status, "Unexpected status : " + status);
                break;
        }
    }

    /**
     * Deletes the persisted record and clears the in-memory slot so the SKU can be bought again,
     * then reports the store status to the listener.
     */
    private void handlePurchaseError(PurchaseResponse.RequestStatus status, String errorMessage) {
        //remove ongoing purchase from db if any
        if (onGoingPurchase != null) {
            purchaseDatabase.deleteByTransactionId(onGoingPurchase.getTransactionId());
        }
        this.onGoingPurchase = null;
        if (purchaseListener != null) {
            purchaseListener.onError(BillingError.amazonPurchaseError(status, errorMessage));
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        final String requestId = response.getRequestId().toString();
        final String userId = response.getUserData().getUserId();
        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        Logger.d("onPurchaseUpdatesResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")");
        switch (status) {
            case SUCCESSFUL:
                List<Receipt> pendingPurchases = response.getReceipts();
                Logger.i("Number of pending transactions " + pendingPurchases.size());
                // Each pending receipt is matched to a local record first by receipt id, which is
                // stored once a response has saved the receipt, and then by SKU.
                for (Receipt pendingReceipt : pendingPurchases) {
                    // Without a retry listener the loop neither matches nor fulfils any receipt.
                    if (retryPurchaseListener == null) {
                        continue;
                    }

                    //we have pending transactions
                    AmazonPurchase amazonPurchase = purchaseDatabase.getPurchaseByReceiptId(pendingReceipt.getReceiptId());
                    if (amazonPurchase == null) {
                        //try sku as a backup plan
                        amazonPurchase = purchaseDatabase.getPurchaseBySku(pendingReceipt.getSku());
                    }

                    // A receipt with no local record is fulfilled and its rows deleted instead of
                    // being offered to the listener.
                    if (amazonPurchase == null) {
                        Logger.w("onPurchaseUpdatesResponse: failed. Purchase not found for " + pendingReceipt);
                        consumePurchaseByReceipt(pendingReceipt);
                        continue;
                    }

                    amazonPurchase.setReceipt(pendingReceipt);

                    // The check runs after the receipt is attached; on failure the store is told
                    // FULFILLED, but the local record is neither updated nor deleted.
                    if (amazonPurchase.isChecksumError()) {
                        retryPurchaseListener.onError(BillingError.internalError(BillingError.AMAZON_CODE_CHECKSUM_FAILED, "Checksum failed"));
                        purchasingService.notifyFulfillment(pendingReceipt.getReceiptId(), FulfillmentResult.FULFILLED);
                        continue;
                    }

                    // Saving the receipt lets a later consumePurchase by transaction id find it
                    // and notify fulfillment.
                    purchaseDatabase.update(amazonPurchase);

                    // Each matched receipt gets its own onSuccess call, with true as the last
                    // argument.
                    retryPurchaseListener.onSuccess(
                            amazonPurchase.getTransactionId(),
                            amazonPurchase.getReceipt().getSku(),
                            amazonPurchase.getDeveloperPayload(),
                            pendingReceipt.getReceiptId(),
                            "",
                            true);
                }
                break;

            // Failures are only logged; the retry listener is not called.
            case FAILED:
            case NOT_SUPPORTED:
                Logger.w("onPurchaseUpdatesResponse: failed. Notify application...");
                break;
            default:
                Logger.w("onPurchaseUpdatesResponse : Unexpected status received. " + status);
                break;
        }
    }

    /**
     * Currency comes from the user's marketplace, not the product, so it depends on user data
     * having arrived; the price string is passed both as given and converted to micros by
     * AmazonUtils.
     */
    public net.renroria.billing.Product toPeakProduct(Product amazonProduct) {
        return new net.renroria.billing.Product.Builder()
                .currency(AmazonUtils.getCurrencyCode(marketPlace))
                .priceWithCurrency(amazonProduct.getPrice())
                .priceAmountMicros(AmazonUtils.getPriceAmountMicros(amazonProduct.getPrice()))
                .title(amazonProduct.getTitle())
                .sku(amazonProduct.getSku())
                .description(amazonProduct.getDescription())
                .build();
    }

    @Override
    public String getMarketUserId() {
        return amazonUserId;
    }

    private void logUnavailableSkus(ProductDataResponse response) {
        final Set<String> unavailableSkus = response.getUnavailableSkus();
        // A null set is treated like an empty one, so nothing is logged.
        if (unavailableSkus != null && !unavailableSkus.isEmpty()) {
            Logger.i("onProductDataResponse: successful. Unavailable Skus : " + unavailableSkus);
        }
    }

    /**
     * Package-private accessors let code in the same package read the pending query listener and
     * read or replace the database and the in-flight purchase.
     */
    QueryInventoryListener getQueryInventoryListener() {
        return queryInventoryListener;
    }

    PurchaseDatabase getPurchaseDatabase() {
        return purchaseDatabase;
    }

    void setPurchaseDatabase(PurchaseDatabase purchaseDatabase) {
        this.purchaseDatabase = purchaseDatabase;
    }

    AmazonPurchase getOnGoingPurchase() {
        return onGoingPurchase;
    }

    void setOnGoingPurchase(AmazonPurchase onGoingPurchase) {
        this.onGoingPurchase = onGoingPurchase;
    }
}
