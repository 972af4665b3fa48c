/*
 * Maps failure reports from the Amazon and Google Play stores into one error type that carries a
 * shared code and a message. The static factories choose the code: Amazon NOT_SUPPORTED and Google
 * billing-unavailable become BILLING_NOT_AVAILABLE, a Google user cancel becomes USER_CANCELED,
 * and every other case becomes UNKNOWN. The private constructor means instances come only from
 * these factories.
 */
package net.renroria.billing;

import com.amazon.device.iap.model.PurchaseResponse;

import net.renroria.billing.googleplay.util.IabHelper;

public class BillingError {
  public static final int UNKNOWN = 0;
  public static final int USER_CANCELED = 1;
  public static final int BILLING_NOT_AVAILABLE = 2;
  public static final int AMAZON_ERROR_ANOTHER_ACTIVE_TRANSACTION = 301;
  public static final int AMAZON_CODE_DB_FAILURE = 302;
  public static final int AMAZON_CODE_CHECKSUM_FAILED = 303;
  public static final int AMAZON_ERROR_USER_DATA_FAILED = 304;
  public static final int AMAZON_SKU_EMPTY = 305;
  public static final int AMAZON_ON_GOING_PURCHASE_NOT_FOUND = 306;
  public static final int AMAZON_PRODUCT_DATA_FAILED = 307;
  public static final int ON_ACTIVITY_RESULT_NOT_CALLED = 1000;
  private final int errorCode;
  private final String errorMessage;

  private BillingError(int errorCode, String errorMessage) {
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
  }

  /**
   * The given code never becomes the error code; it is only appended to the text, so code 5 with
   * message "x" yields UNKNOWN and "x(5)".
   */
  public static BillingError internalError(int code, String message) {
    return new BillingError(UNKNOWN, message + "(" + code + ")");
  }

  /**
   * Only NOT_SUPPORTED keeps the plain message; FAILED, INVALID_SKU and any other status yield
   * UNKNOWN with the status name appended, such as "msg(FAILED)".
   */
  public static BillingError amazonPurchaseError(PurchaseResponse.RequestStatus requestStatus, String message) {
    switch (requestStatus) {
      case NOT_SUPPORTED:
        return new BillingError(BILLING_NOT_AVAILABLE, message);
      case FAILED:
      case INVALID_SKU:
      default:
        return new BillingError(UNKNOWN, message + "(" + requestStatus + ")");
    }
  }

  /**
   * The message passes through unchanged in every branch; only the numeric code is translated.
   */
  public static BillingError googlePurchaseError(int errorCode, String message) {
    switch (errorCode) {
      case IabHelper.IABHELPER_USER_CANCELLED:
        return new BillingError(USER_CANCELED, message);
      case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
        return new BillingError(BILLING_NOT_AVAILABLE, message);
      default:
        return new BillingError(UNKNOWN, message);
    }
  }

  public int getErrorCode() {
    return errorCode;
  }

  public String getMessage() {
    return errorMessage;
  }

  @Override
  public String toString() {
    return "BillingError{" +
            "errorCode=" + errorCode +
            ", errorMessage='" + errorMessage + '\'' +
            '}';
  }
}
