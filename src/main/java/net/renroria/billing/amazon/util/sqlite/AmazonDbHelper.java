/*
 * Keeps Amazon purchases in one SQLite table and converts between rows and AmazonPurchase objects.
 * A purchase is stored in two steps: add inserts the transaction id, SKU, payload, creation time
 * and a checksum of the payload, and update later fills in the receipt id, product type and dates
 * on the rows with the receipt's SKU. Reads go through createPurchaseFromDbCursor, which rebuilds
 * a Receipt from the stored columns and flags the purchase when the payload no longer matches its
 * stored checksum. Deletes and queries match one column against a bound argument.
 */
package net.renroria.billing.amazon.util.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.renroria.billing.BillingUtil;
import net.renroria.billing.googleplay.util.Logger;

public class AmazonDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "AmazonPurchase.db";
    /**
     * Version 1, with an onUpgrade that only logs, so raising this number alters no existing
     * table.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "amazon_purchases";

    public AmazonDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * No column is a primary key or unique, so rows may share a transaction id, SKU or receipt id;
     * dates are kept as epoch milliseconds in INTEGER columns.
     */
    private static final String SQL_CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    AmazonPurchase.KEY_RECEIPT_ID           + " TEXT," +
                    AmazonPurchase.KEY_TRANSACTION_ID       + " TEXT," +
                    AmazonPurchase.KEY_SKU                  + " TEXT," +
                    AmazonPurchase.KEY_PAYLOAD              + " TEXT," +
                    AmazonPurchase.KEY_PRODUCT_TYPE         + " TEXT," +
                    AmazonPurchase.KEY_PURCHASE_DATE        + " INTEGER, " +
                    AmazonPurchase.KEY_CANCEL_DATE          + " INTEGER, " +
                    AmazonPurchase.KEY_CREATE_DATE          + " INTEGER, " +
                    AmazonPurchase.KEY_CHECKSUM             + " TEXT)";

    /**
     * Every query reads these nine columns; rows are decoded by column name, so their order here
     * does not matter.
     */
    String[] SELECT_PROJECTION = {
                    AmazonPurchase.KEY_RECEIPT_ID,
                    AmazonPurchase.KEY_TRANSACTION_ID,
                    AmazonPurchase.KEY_SKU,
                    AmazonPurchase.KEY_PAYLOAD,
                    AmazonPurchase.KEY_PRODUCT_TYPE,
                    AmazonPurchase.KEY_PURCHASE_DATE,
                    AmazonPurchase.KEY_CANCEL_DATE,
                    AmazonPurchase.KEY_CREATE_DATE,
                    AmazonPurchase.KEY_CHECKSUM};


    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet, on the first
     * getWritableDatabase or getReadableDatabase.
     */
    public void onCreate(SQLiteDatabase db) {
        Logger.i("Creating database " + DATABASE_NAME);
        db.execSQL(SQL_CREATE_TABLE);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.i("Upgrading database " + oldVersion + " -> " + newVersion);
    }

    //region /--------------------------------------------- DATABASE OPERATIONS ----------------------------------------------/
    public boolean add(AmazonPurchase purchase) {
        final SQLiteDatabase db = getWritableDatabase();
        final ContentValues values = new ContentValues();
        // Receipt id, product type and the purchase and cancel dates stay NULL until update runs.
        values.put(AmazonPurchase.KEY_TRANSACTION_ID, purchase.getTransactionId());
        values.put(AmazonPurchase.KEY_SKU, purchase.getSku());
        values.put(AmazonPurchase.KEY_PAYLOAD, purchase.getDeveloperPayload());
        values.put(AmazonPurchase.KEY_CREATE_DATE, purchase.getCreateDate());
        // The checksum covers only the payload; createPurchaseFromDbCursor recomputes it on each
        // read to detect a changed payload.
        String checksum = BillingUtil.calculateChecksum(purchase.getDeveloperPayload());
        values.put(AmazonPurchase.KEY_CHECKSUM, checksum);

        // insert returns -1 on failure and otherwise the new row id, which becomes the boolean
        // result.
        long result = db.insert(TABLE_NAME, null, values);
        Logger.i("DB insert result " + result + " values : " + values);
        return result != -1;
    }

    public boolean update(AmazonPurchase purchase) {
        final SQLiteDatabase db = getWritableDatabase();
        final ContentValues values = new ContentValues();
        // The purchase must already carry a receipt with a product type, or the calls below throw
        // a NullPointerException.
        final Receipt receipt = purchase.getReceipt();
        values.put(AmazonPurchase.KEY_RECEIPT_ID, receipt.getReceiptId());
        values.put(AmazonPurchase.KEY_PRODUCT_TYPE, receipt.getProductType().toString());
        values.put(AmazonPurchase.KEY_PURCHASE_DATE, purchase.getPurchaseDate());
        values.put(AmazonPurchase.KEY_CANCEL_DATE, purchase.getCancelDate());
        // Rows are matched by the receipt's SKU, not by transaction id, so every stored row with
        // that SKU receives the same receipt data; true means at least one row changed.
        final String where = AmazonPurchase.KEY_SKU + "=?";
        final String[] whereArgs = {receipt.getSku()};
        long numberOfRowsAffected = db.update(TABLE_NAME, values, where, whereArgs);
        Logger.i("DB update rows(" + numberOfRowsAffected + ") " + purchase);
        return numberOfRowsAffected > 0;
    }

    public void delete(String fieldKey, String value) {
        String where = fieldKey + "=?";
        String[] whereArgs = {value};
        final SQLiteDatabase db = this.getWritableDatabase();

        int result = db.delete(TABLE_NAME, where, whereArgs);
        String message = "DB delete key : " + fieldKey + " value : " + value + " result : " +result;
        Logger.i(message);

        // A result of zero (no match) or more than one (duplicates) is repeated as a warning.
        if(result != 1)
            Logger.w(message);
    }

    /**
     * Only the first row of the ordered result is decoded, or null is returned when nothing
     * matches; the cursor is closed before returning in both cases.
     */
    public AmazonPurchase fetch(String selection, String[] selectionArgs, String orderBy) {
        AmazonPurchase purchase = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, SELECT_PROJECTION, selection, selectionArgs, null, null, orderBy);

        if (cursor.moveToFirst()) {
            purchase = createPurchaseFromDbCursor(cursor);
        }
        cursor.close();
        return purchase;
    }

    public void deleteAll() {
        SQLiteDatabase db = getWritableDatabase();
        int numRows = db.delete(TABLE_NAME, null, null);
        Logger.i("deleteAll deleted " + numRows +" rows");
    }

    public List<AmazonPurchase> fetchAll() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, SELECT_PROJECTION, null, null, null, null, null);
        List<AmazonPurchase> purchaseList = new ArrayList<AmazonPurchase>();
        // moveToFirst is false for an empty table, so an empty list is returned rather than null.
        if (cursor.moveToFirst()) {
            do {
                AmazonPurchase purchase = createPurchaseFromDbCursor(cursor);
                purchaseList.add(purchase);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return purchaseList;
    }

    /**
     * Rewrites the payload of rows with this receipt id but leaves their checksum as it was, so a
     * later fetch of those rows normally reports a checksum error.
     */
    public void modifyPayloadForTest(String receiptId, String newPayload){
        String where = AmazonPurchase.KEY_RECEIPT_ID + "=?";
        String[] whereArgs = {receiptId};

        final SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(AmazonPurchase.KEY_RECEIPT_ID, receiptId);
        values.put(AmazonPurchase.KEY_PAYLOAD, newPayload);

        int result = db.update(TABLE_NAME, values, where, whereArgs);
        Logger.d("DB modifyPayloadForTest result " + result);
    }
    //endregion

    private AmazonPurchase createPurchaseFromDbCursor(Cursor cursor){
        String receiptId = cursor.getString(cursor.getColumnIndex(AmazonPurchase.KEY_RECEIPT_ID));
        String transactionId = cursor.getString(cursor.getColumnIndex(AmazonPurchase.KEY_TRANSACTION_ID));
        String payload = cursor.getString(cursor.getColumnIndex(AmazonPurchase.KEY_PAYLOAD));
        String sku = cursor.getString(cursor.getColumnIndex(AmazonPurchase.KEY_SKU));
        String productType = cursor.getString(cursor.getColumnIndex(AmazonPurchase.KEY_PRODUCT_TYPE));

        // For rows that update has not filled, these columns are NULL and the cursor yields 0,
        // giving Dates at the epoch rather than null.
        long purchaseDate = cursor.getLong(cursor.getColumnIndex(AmazonPurchase.KEY_PURCHASE_DATE));
        long cancelDate = cursor.getLong(cursor.getColumnIndex(AmazonPurchase.KEY_CANCEL_DATE));
        // The constructor sets createDate to the current time; the stored create_date column is
        // not read back, so a fetched purchase reports when it was loaded.
        AmazonPurchase purchase = new AmazonPurchase(transactionId, sku, payload);
        String checksum = cursor.getString(cursor.getColumnIndex(AmazonPurchase.KEY_CHECKSUM));

        ReceiptBuilder builder = new ReceiptBuilder()
                .setReceiptId(receiptId)
                .setSku(sku)
                .setCancelDate(new Date(cancelDate))
                .setPurchaseDate(new Date(purchaseDate));

        // valueOf needs the stored text to be the exact name of a ProductType constant, otherwise
        // it throws IllegalArgumentException; the null branch covers rows that update has not
        // filled.
        if (productType != null) {
            builder.setProductType(ProductType.valueOf(productType));
        } else {
            // rows without a stored product type default to consumable
            builder.setProductType(ProductType.CONSUMABLE);
        }

        Receipt receipt = builder.build();
        purchase.setReceipt(receipt);
        Logger.i("Purchase fetched from db. transaction id : " + transactionId);
        // Recomputing the checksum from the stored payload and comparing it with the stored value
        // flags rows whose payload or checksum changed after add; a NULL stored checksum also
        // counts as an error.
        boolean checksumError =  !(BillingUtil.calculateChecksum(payload).equals(checksum));
        purchase.setChecksumError(checksumError);
        return purchase;
    }

}
