/*
 * Declares the storage contract for Amazon in-app purchases: add and update report success as a
 * boolean, lookups return one purchase by receipt id, SKU or transaction id, and rows can be
 * deleted singly or all together.
 */
package net.renroria.billing.amazon.util;

import java.util.List;

import net.renroria.billing.amazon.util.sqlite.AmazonPurchase;

public interface PurchaseDatabase {
    public boolean add(AmazonPurchase purchase);
    public boolean update(AmazonPurchase purchase);
    public void deleteByReceiptId(String receiptId);
    public void deleteByTransactionId(String transactionId);
    public AmazonPurchase getPurchaseByReceiptId(String receiptId);
    public AmazonPurchase getPurchaseBySku(String sku);
    public AmazonPurchase getPurchaseByTransactionId(String transactionId);
    public void deleteAll();
    public List<AmazonPurchase> fetchAll();
}
