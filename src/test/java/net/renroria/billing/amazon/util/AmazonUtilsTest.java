/*
 * Checks AmazonUtils price parsing into micros and the mapping from marketplace to currency.
 */
package net.renroria.billing.amazon.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AmazonUtilsTest {
    @Test
    public void priceTextsOfEachMarketplaceGiveTheirAmountInMicros() {
        // As these cases show, two digits after a comma or a dot form the decimal part, while
        // three digits after it form a thousands group. So 1.234,50 gives 1234500000 micros,
        // ¥1,200 gives 1200000000, and text with no digits gives 0.
        assertEquals(1990000L, AmazonUtils.getPriceAmountMicros("$1.99"));
        assertEquals(1990000L, AmazonUtils.getPriceAmountMicros("1,99 €"));
        assertEquals(1234500000L, AmazonUtils.getPriceAmountMicros("$1,234.50"));
        assertEquals(1234500000L, AmazonUtils.getPriceAmountMicros("1.234,50 €"));
        assertEquals(1200000000L, AmazonUtils.getPriceAmountMicros("¥1,200"));
        assertEquals(0L, AmazonUtils.getPriceAmountMicros("free"));
    }

    @Test
    public void marketplaceGivesItsCurrency() {
        // Marketplace codes map to ISO currency codes, and both null and an unknown code give
        // null.
        assertEquals("USD", AmazonUtils.getCurrencyCode("US"));
        assertEquals("EUR", AmazonUtils.getCurrencyCode("DE"));
        assertEquals("JPY", AmazonUtils.getCurrencyCode("JP"));
        assertEquals("GBP", AmazonUtils.getCurrencyCode("GB"));
        assertNull(AmazonUtils.getCurrencyCode(null));
        assertNull(AmazonUtils.getCurrencyCode("ZZ"));
    }
}
