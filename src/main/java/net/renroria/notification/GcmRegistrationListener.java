package net.renroria.notification;

/**
 * Receives the outcome of a push registration.
 */
public interface GcmRegistrationListener {
    void onSuccess(String registrationId);

    void onFailed(Throwable error);
}
