/*
 * Stands in for Play Games sign-in. Login answers the callback at once, on the calling thread,
 * with either the configured player id or the configured error.
 */
package net.renroria.guestauthentication.gpgs.login;

import net.renroria.guestauthentication.GpgsLoginInterface;

public class DummyGpgsLogin implements GpgsLoginInterface {

    private String playerId = "test-gpgs-playerId";
    private LoginCallback.ErrorType errorType;

    public DummyGpgsLogin() {}

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public void setErrorType(LoginCallback.ErrorType errorType) {
        this.errorType = errorType;
    }

    public void login(LoginCallback callback) {
        // With the default null error type, login succeeds; setting any error type makes later
        // logins fail until it is reset to null.
        if (errorType == null) {
            callback.onSuccess(playerId);
        } else {
            callback.onError(errorType, "DummyGpgsLogin : login failed.");
        }
    }
}
