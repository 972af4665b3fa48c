/*
 * Reads one product's fields from the store's details JSON and passes them to the app's Product
 * builder.
 */
package net.renroria.billing.googleplay.util;

import org.json.JSONException;
import org.json.JSONObject;

import net.renroria.billing.Product;

/**
 * A product as the store describes it.
 */
public class SkuDetails {
    private final String sku;
    private final String price;
    private final long priceAmountMicros;
    private final String currency;
    private final String title;
    private final String description;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject json = new JSONObject(jsonSkuDetails);
        // Each missing text field becomes an empty string; malformed JSON throws JSONException
        // from the constructor.
        sku = json.optString("productId");
        price = json.optString("price");
        // The price is in millionths of the currency unit, so 1.99 arrives as 1990000. optLong
        // gives 0 when the field is absent.
        priceAmountMicros = json.optLong("price_amount_micros");
        currency = json.optString("price_currency_code");
        title = json.optString("title");
        description = json.optString("description");
    }

    public String getSku() {
        return sku;
    }

    public Product toProduct() {
        return new Product.Builder()
                .currency(currency)
                .sku(sku)
                .priceWithCurrency(price)
                .title(title)
                .description(description)
                .priceAmountMicros(priceAmountMicros)
                .build();
    }
}
