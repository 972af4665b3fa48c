/*
 * Contract for an asynchronous login that reports a player id or a typed error through a callback.
 */
package net.renroria.guestauthentication;

public interface GpgsLoginInterface {
  interface LoginCallback {
    enum ErrorType {
      SignInFailed,
      Other
    }

    void onSuccess(String playerId);

    void onError(ErrorType errorType, String errorMessage);
  }

  void login(LoginCallback loginCallback);
}
