/*
 * Forwards each AmazonInterface call unchanged to the static Amazon PurchasingService, returning
 * its RequestId where there is one. The no-argument AmazonBilling constructor creates this
 * implementation. Results are not returned here; the SDK delivers them to the PurchasingListener
 * passed to registerListener, which AmazonBilling registers as itself during initialize.
 */
package net.renroria.billing.amazon;

import android.content.Context;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.RequestId;

import java.util.Set;

public class AmazonPurchasingService implements AmazonInterface {
    @Override
    public void registerListener(Context context, PurchasingListener purchasingListener) {
        // Registration comes before the request methods, so their responses have a receiver.
        PurchasingService.registerListener(context, purchasingListener);
    }

    @Override
    public RequestId getUserData() {
        return PurchasingService.getUserData();
    }

    @Override
    public RequestId getProductData(Set<String> skuList) {
        return PurchasingService.getProductData(skuList);
    }

    @Override
    public RequestId purchase(String sku) {
        return PurchasingService.purchase(sku);
    }

    /**
     * reset is Amazon's reset flag: true asks for all purchases, false only for those since the last
     * call.
     */
    @Override
    public RequestId getPurchaseUpdates(boolean reset) {
        return PurchasingService.getPurchaseUpdates(reset);
    }

    @Override
    public void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
        PurchasingService.notifyFulfillment(receiptId, fulfillmentResult);
    }
}
