/*
 * Stand-in for Google Play's billing service (these machines have no Play Store). Bind it in
 * Robolectric as the device would have it (see bindIntent). It answers unpaid: SKU details come
 * from the catalog its caller gives it, its purchase screen (PurchaseScreenStandIn) answers
 * "canceled", and it owns no purchases unless addOwnedPurchase is called.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    /** sku -> its details JSON, in the order given. */
    private final Map<String, String> catalog = new LinkedHashMap<String, String>();
    /** purchase token -> {purchase JSON, signature, sku}. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

    /** The intent the billing client binds with. */
    public static Intent bindIntent() {
        return new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    }

    /**
     * @param skuDetailsJson the store's catalog: each product's details as the store gives them
     *                       (productId, price, price_amount_micros, price_currency_code, title, description)
     */
    public InAppBillingServiceStandIn(Context context, String... skuDetailsJson) throws JSONException {
        this.context = context;
        for (String json : skuDetailsJson) {
            catalog.put(new JSONObject(json).getString("productId"), json);
        }
    }

    /** A purchase the user owns, as the store signed it. */
    public void addOwnedPurchase(String purchaseJson, String signature) throws JSONException {
        JSONObject purchase = new JSONObject(purchaseJson);
        owned.put(purchase.getString("purchaseToken"), new String[]{purchaseJson, signature, purchase.getString("productId")});
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalog.containsKey(sku)) {
                details.add(catalog.get(sku));
            }
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!catalog.containsKey(sku)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        Intent screen = new Intent(context, PurchaseScreenStandIn.class)
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle answer = response(RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            skus.add(purchase[2]);
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
