/*
 * Holds one store listing, filled through Builder and read through getters. Equality and hashCode
 * depend only on sku, so listings that differ only in price or text count as equal. sku must
 * therefore be set before a Product is compared or placed in a hashed collection.
 */
package net.renroria.billing;

public class Product {
  private String currency;
  private String sku;
  private String priceWithCurrency;
  private String title;
  private String description;
  private double priceAmountMicros;

  private Product() {

  }

  public String getCurrency() {
    return currency;
  }

  public String getSku() {
    return sku;
  }

  public String getPriceWithCurrency() {
    return priceWithCurrency;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public String getPriceString() {
    // Micros convert to units as a double: 1990000 gives "1.99", and 0 gives "0.0".
    final double price = priceAmountMicros / 1000000;
    return String.valueOf(price);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Product)) return false;

    Product product = (Product) o;

    // A null sku on this object throws NullPointerException.
    if (!sku.equals(product.sku)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return sku.hashCode();
  }

  public static class Builder {
    /**
     * Each Builder wraps a single Product, and build returns that same instance every time, so
     * setter calls made after build change products already returned.
     */
    private Product product = new Product();

    public Builder currency(String currency) {
      product.currency = currency;
      return this;
    }

    public Builder sku(String sku) {
      product.sku = sku;
      return this;
    }

    public Builder priceWithCurrency(String priceWithCurrency) {
      product.priceWithCurrency = priceWithCurrency;
      return this;
    }

    public Builder title(String title) {
      product.title = title;
      return this;
    }

    public Builder description(String description) {
      product.description = description;
      return this;
    }

    public Builder priceAmountMicros(long priceAmountMicros) {
      // The long is widened to double here, so getPriceString divides as a double.
      product.priceAmountMicros = priceAmountMicros;
      return this;
    }

    public Product build() {
      return product;
    }
  }
}
