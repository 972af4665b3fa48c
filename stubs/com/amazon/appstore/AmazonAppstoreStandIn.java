/*
 * Stand-in for the Amazon Appstore (a billing service these machines lack), behind the plug-in's
 * own seam AmazonInterface. It answers through the registered PurchasingListener on the main
 * thread, built with the Appstore SDK's own model builders:
 * - user data: SUCCESSFUL with its user id and marketplace, FAILED when no user is signed in;
 * - product data: the catalog its caller gives it, unknown skus unavailable;
 * - purchase: FAILED (unpaid) unless a test's own call to setReceipt gave the sku a receipt;
 * - purchase updates: the receipts a test set and that are not fulfilled yet;
 * - notifyFulfillment: recorded in fulfillments.
 */
package com.amazon.appstore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.renroria.billing.amazon.AmazonInterface;

public class AmazonAppstoreStandIn implements AmazonInterface {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UserData userData;
    private final Map<String, Product> catalog = new HashMap<String, Product>();
    /** sku -> its receipt, for receipts a test set that are not fulfilled yet. */
    private final Map<String, Receipt> receipts = new LinkedHashMap<String, Receipt>();
    /** Every notifyFulfillment call: {receipt id, result}. */
    public final List<String[]> fulfillments = new ArrayList<String[]>();
    private PurchasingListener listener;

    /**
     * @param userId the signed-in user, or null when no user is signed in
     */
    public AmazonAppstoreStandIn(String userId, String marketplace) {
        userData = new UserDataBuilder().setUserId(userId).setMarketplace(marketplace).build();
    }

    /** A consumable product of the store's catalog. */
    public void addProduct(String sku, String price, String title) {
        catalog.put(sku, new ProductBuilder().setSku(sku).setProductType(ProductType.CONSUMABLE)
                .setPrice(price).setTitle(title).setDescription(title).setSmallIconUrl("").build());
    }

    /** Gives the sku a paid receipt: a purchase of it then succeeds, and updates return it. */
    public Receipt setReceipt(String sku, String receiptId) {
        Receipt receipt = new ReceiptBuilder().setReceiptId(receiptId).setSku(sku)
                .setProductType(ProductType.CONSUMABLE).setPurchaseDate(new Date()).build();
        receipts.put(sku, receipt);
        return receipt;
    }

    @Override
    public void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    @Override
    public RequestId getUserData() {
        final RequestId requestId = new RequestId();
        final UserDataResponse response = new UserDataResponseBuilder().setRequestId(requestId)
                .setRequestStatus(signedIn() ? UserDataResponse.RequestStatus.SUCCESSFUL : UserDataResponse.RequestStatus.FAILED)
                .setUserData(signedIn() ? userData : null).build();
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onUserDataResponse(response);
            }
        });
        return requestId;
    }

    @Override
    public RequestId getProductData(Set<String> skuList) {
        RequestId requestId = new RequestId();
        Map<String, Product> products = new HashMap<String, Product>();
        Set<String> unavailable = new HashSet<String>();
        for (String sku : skuList) {
            if (catalog.containsKey(sku)) {
                products.put(sku, catalog.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        final ProductDataResponse response = new ProductDataResponseBuilder().setRequestId(requestId)
                .setRequestStatus(signedIn() ? ProductDataResponse.RequestStatus.SUCCESSFUL : ProductDataResponse.RequestStatus.FAILED)
                .setProductData(products).setUnavailableSkus(unavailable).build();
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onProductDataResponse(response);
            }
        });
        return requestId;
    }

    @Override
    public RequestId purchase(String sku) {
        RequestId requestId = new RequestId();
        Receipt receipt = receipts.get(sku);
        final PurchaseResponse response = new PurchaseResponseBuilder().setRequestId(requestId)
                .setRequestStatus(receipt != null ? PurchaseResponse.RequestStatus.SUCCESSFUL : PurchaseResponse.RequestStatus.FAILED)
                .setUserData(userData).setReceipt(receipt).build();
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResponse(response);
            }
        });
        return requestId;
    }

    @Override
    public RequestId getPurchaseUpdates(boolean reset) {
        RequestId requestId = new RequestId();
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponseBuilder().setRequestId(requestId)
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(userData)
                .setReceipts(new ArrayList<Receipt>(receipts.values())).setHasMore(false).build();
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseUpdatesResponse(response);
            }
        });
        return requestId;
    }

    @Override
    public void notifyFulfillment(String receiptId, FulfillmentResult result) {
        fulfillments.add(new String[]{receiptId, result.toString()});
        if (result == FulfillmentResult.FULFILLED) {
            for (Map.Entry<String, Receipt> entry : new ArrayList<Map.Entry<String, Receipt>>(receipts.entrySet())) {
                if (entry.getValue().getReceiptId().equals(receiptId)) {
                    receipts.remove(entry.getKey());
                }
            }
        }
    }

    private boolean signedIn() {
        return userData.getUserId() != null;
    }

    private void answer(Runnable callback) {
        mainHandler.post(callback);
    }
}
