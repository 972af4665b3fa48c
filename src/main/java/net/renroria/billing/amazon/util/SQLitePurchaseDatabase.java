/*
 * Implements the purchase store on SQLite by forwarding every call to one AmazonDbHelper built
 * from the given Context. The lookups build a parameterized "column= ?" selection with the value
 * bound as an argument, and the helper returns the first matching row or null when none matches.
 */
package net.renroria.billing.amazon.util;

import android.content.Context;

import java.util.List;

import net.renroria.billing.amazon.util.sqlite.AmazonDbHelper;
import net.renroria.billing.amazon.util.sqlite.AmazonPurchase;
import net.renroria.billing.googleplay.util.Logger;

public class SQLitePurchaseDatabase implements PurchaseDatabase{
    private AmazonDbHelper dbHelper;

    public SQLitePurchaseDatabase(Context context) {
        dbHelper = new AmazonDbHelper(context);
    }

    public boolean add(AmazonPurchase amazonPurchase) {
        return dbHelper.add(amazonPurchase);
    }

    public boolean update(AmazonPurchase purchaseRow) {
        return dbHelper.update(purchaseRow);
    }

    /**
     * The helper logs a warning whenever the number of removed rows is not exactly one, so a miss
     * or a duplicate shows in the log.
     */
    public void deleteByReceiptId(String receiptId) {
        dbHelper.delete(AmazonPurchase.KEY_RECEIPT_ID, receiptId);
    }

    public void deleteByTransactionId(String transactionId) {
        dbHelper.delete(AmazonPurchase.KEY_TRANSACTION_ID, transactionId);
    }

    public AmazonPurchase getPurchaseByReceiptId(String receiptId) {
        Logger.i("getPurchaseByReceiptId " + receiptId);
        final String selection = AmazonPurchase.KEY_RECEIPT_ID + "= ?";
        final String[] selectionArgs = {receiptId};
        // No ordering is given, so if several rows share a receipt id, which one comes back is up
        // to SQLite.
        return dbHelper.fetch(selection, selectionArgs, null);
    }

    public AmazonPurchase getPurchaseBySku(String sku) {
        Logger.i("getPurchaseBySku " + sku);
        final String selection = AmazonPurchase.KEY_SKU + "= ?";
        final String[] selectionArgs = {sku};
        // Ordering by create date descending makes the most recently added row for this SKU win
        // when several share it, since the helper keeps only the first row.
        return dbHelper.fetch(selection, selectionArgs, AmazonPurchase.KEY_CREATE_DATE + " DESC");
    }

    public AmazonPurchase getPurchaseByTransactionId(String transactionId) {
        Logger.i("getPurchaseByTransactionId " + transactionId);
        final String selection = AmazonPurchase.KEY_TRANSACTION_ID + "= ?";
        final String[] selectionArgs = {transactionId};
        return dbHelper.fetch(selection, selectionArgs, null);
    }

    public void deleteAll() {
        dbHelper.deleteAll();
    }

    public List<AmazonPurchase> fetchAll() {
        return dbHelper.fetchAll();
    }

    /**
     * Gives callers the helper itself, reaching operations the interface lacks, such as
     * modifyPayloadForTest.
     */
    public AmazonDbHelper getDbHelper() {
        return dbHelper;
    }
}
