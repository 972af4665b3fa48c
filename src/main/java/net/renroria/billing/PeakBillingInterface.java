/*
 * Contract that each store backend implements so that BillingProxy can drive Google Play or Amazon
 * the same way. Results arrive through the nested listeners, each with onSuccess and an onError
 * carrying a BillingError. PurchaseListener serves both purchase and retryPurchases, and
 * BillingProxy passes its isRetry flag to Unity unchanged.
 */
package net.renroria.billing;

import android.content.Context;
import android.content.Intent;

import java.util.List;

public interface PeakBillingInterface {
  String LOG_TAG = "PeakBilling";
  /**
   * BillingUtil places this between the developer payload and the transaction id, and splits on it
   * to get them back.
   */
  String PAYLOAD_DELIM = "<=>";


  void initialize(Context context, String base64EncodedPublicKey, InitializeListener listener);

  void retryPurchases(PurchaseListener listener);

  boolean onActivityResult(int requestCode, int resultCode, Intent data);

  void dispose();

  String getMarketUserId();

  void purchase(final Context context, final String sku, String developerPayload, PurchaseListener listener);

  void consumePurchase(String purchaseInfo);

  void queryInventory(String[] productIds, QueryInventoryListener listener);

  interface InitializeListener {
    void onSuccess();

    void onError(BillingError error);
  }

  interface PurchaseListener {
    void onSuccess(String transactionId, String sku, String developerPayload, String purchaseInfo, String signature, boolean isRetry);

    void onError(BillingError error);
  }

  interface QueryInventoryListener {
    void onSuccess(List<Product> products);

    void onError(BillingError error);
  }
}
