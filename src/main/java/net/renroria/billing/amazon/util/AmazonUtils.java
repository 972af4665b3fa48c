package net.renroria.billing.amazon.util;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;

/**
 * Currency and price helpers for the product data of the Amazon Appstore.
 */
public class AmazonUtils {

    /**
     * The ISO currency of a marketplace (a country code), e.g. "US" -> "USD", "DE" -> "EUR".
     * Null for a marketplace that names no country with a currency.
     */
    public static String getCurrencyCode(String marketplace) {
        if (marketplace == null) {
            return null;
        }
        try {
            Currency currency = Currency.getInstance(new Locale("", marketplace.toUpperCase(Locale.US)));
            return currency == null ? null : currency.getCurrencyCode();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The amount of a price text in micros, e.g. "$1.99" -> 1990000 and "1,99 €" -> 1990000. The
     * last '.' or ',' is the decimal mark when one or two digits follow it; other marks group
     * thousands ("$1,234.50", "1.234,50 €", "¥1,200"). 0 when the text holds no amount.
     */
    public static long getPriceAmountMicros(String price) {
        if (price == null) {
            return 0;
        }
        String amount = price.replaceAll("[^0-9.,]", "");
        int mark = Math.max(amount.lastIndexOf('.'), amount.lastIndexOf(','));
        String whole = amount;
        String fraction = "";
        if (mark >= 0 && amount.length() - mark - 1 <= 2) {
            whole = amount.substring(0, mark);
            fraction = amount.substring(mark + 1);
        }
        String digits = whole.replaceAll("[.,]", "") + "." + fraction;
        if (digits.equals(".")) {
            return 0;
        }
        return new BigDecimal(digits).movePointRight(6).longValue();
    }
}
