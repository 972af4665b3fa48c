package net.renroria.billing.googleplay.util;

import net.renroria.billing.BillingError;

/**
 * Outcome of a billing operation: a response code of the store (0 is success, positive codes
 * are the store's) or of IabHelper (negative codes), with a message.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public BillingError toBillingError() {
        return BillingError.googlePurchaseError(response, message);
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
