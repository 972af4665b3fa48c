/*
 * Parses the purchase JSON once into its sku, payload and token, while keeping the exact text and
 * signature so they can be checked or forwarded later.
 */
package net.renroria.billing.googleplay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store signed it: its JSON and the signature over it.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String developerPayload;
    private final String token;

    /**
     * Text that is not a JSON object throws JSONException. optString turns an absent field into an
     * empty string rather than null.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        // The raw text is kept unchanged because the signature covers these exact characters.
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.sku = json.optString("productId");
        this.developerPayload = json.optString("developerPayload");
        this.token = json.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "Purchase:" + originalJson;
    }
}
