/*
 * Mirrors the PurchasingService calls AmazonBilling makes, so it can be given any implementation;
 * request methods return a RequestId, and their results arrive through the registered
 * PurchasingListener.
 */
package net.renroria.billing.amazon;

import android.content.Context;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.RequestId;

import java.util.Set;

public interface AmazonInterface {
    void registerListener(Context context, PurchasingListener purchasingListener);
    RequestId getUserData();
    RequestId getProductData(Set<String> skuList);
    RequestId purchase(String sku);
    RequestId getPurchaseUpdates(boolean reset);
    void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult);
}
