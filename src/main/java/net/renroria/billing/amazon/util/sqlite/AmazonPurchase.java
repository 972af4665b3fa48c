/*
 * Holds one Amazon purchase: the transaction id, SKU and developer payload fixed at construction,
 * a creation time taken from the clock, and a Receipt attached later. The KEY_ constants are the
 * column names AmazonDbHelper uses for its table and queries. The date getters turn the receipt's
 * dates into epoch milliseconds for storage, and a checksum flag records whether the stored
 * payload failed verification when read.
 */
package net.renroria.billing.amazon.util.sqlite;

import com.amazon.device.iap.model.Receipt;

import java.util.Date;

public class AmazonPurchase {
    public static final String KEY_RECEIPT_ID = "receipt_id";
    public static final String KEY_TRANSACTION_ID = "transaction_id";
    public static final String KEY_PAYLOAD = "payload";
    public static final String KEY_SKU = "sku";
    public static final String KEY_PRODUCT_TYPE = "product_type";
    public static final String KEY_PURCHASE_DATE = "purchase_date";
    public static final String KEY_CANCEL_DATE = "cancel_date";
    public static final String KEY_CREATE_DATE = "create_date";
    public static final String KEY_CHECKSUM = "checksum";

    private final String transactionId;
    private final String sku;
    private final String developerPayload;
    private Receipt receipt;
    /**
     * Milliseconds since the epoch at construction, set once and never changed afterwards.
     */
    private final long createDate;

    private boolean checksumError = false;

    public AmazonPurchase(String transactionId, String sku, String developerPayload){
        this.transactionId = transactionId;
        this.sku = sku;
        this.developerPayload = developerPayload;
        createDate = System.currentTimeMillis();
    }

    public String getSku() {
        return sku;
    }

    public void setReceipt(Receipt receipt) {
        this.receipt = receipt;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    /**
     * Requires a receipt to be set; a missing purchase date becomes 0.
     */
    public long getPurchaseDate() {
        return getSafeDate(receipt.getPurchaseDate());
    }

    public long getCancelDate() {
        return getSafeDate(receipt.getCancelDate());
    }

    private long getSafeDate(Date date) {
        if (date == null) {
            return 0;
        } else {
            return date.getTime();
        }
    }

    public boolean isChecksumError() {
        return checksumError;
    }

    public void setChecksumError(boolean checksumError) {
        this.checksumError = checksumError;
    }

    public long getCreateDate() {
        return createDate;
    }

    /**
     * Equality uses SKU, transaction id, payload and receipt, and ignores createDate and
     * checksumError, so two objects built from the same row at different times are not told apart
     * by their creation time; all four fields of this object must be non-null.
     */
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o instanceof AmazonPurchase) {
            AmazonPurchase that = (AmazonPurchase) o;
            return this.sku.equals(that.sku) &&
                    this.transactionId.equals(that.transactionId) &&
                    this.developerPayload.equals(that.developerPayload) &&
                    this.receipt.equals(that.receipt);
        }

        return false;
    }

    /**
     * Hashes the same four fields as equals with the multiply-by-31 scheme, so each of them must
     * be non-null here too.
     */
    public int hashCode() {
        int result = transactionId.hashCode();
        result = 31 * result + sku.hashCode();
        result = 31 * result + developerPayload.hashCode();
        result = 31 * result + receipt.hashCode();
        return result;
    }

    public String toString() {
        return "AmazonPurchase{" +
                "transactionId='" + transactionId + '\'' +
                ", developerPayload='" + developerPayload + '\'' +
                ", sku='" + sku + '\'' +
                ", receipt=" + receipt +
                ", checksumError=" + checksumError +
                '}';
    }
}
