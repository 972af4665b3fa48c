/*
 * Supplies the advertising id either directly or through a listener that receives the id or an
 * error.
 */
package net.renroria.analytics;

/**
 * Device identifiers that analytics reports.
 */
public interface DeviceInfoInterface {
    String getAdvertisingId();

    void getAdvertisingIdAsync(String idProvider, AdvertisingIdListener listener);

    interface AdvertisingIdListener {
        void onAdvertisingIdReceived(String id);

        void onError(Throwable e);
    }
}
