/*
 * Contract for an analytics bridge: initialize binds the activity, each start method opens one
 * backend session from an API key and a mode string, and the rest send events and device data,
 * expose device and advertising ids, and relay activity pause and resume.
 */
package net.renroria.analytics;

import android.app.Activity;

public interface AnalyticsInterface {
    public void initialize(Activity activity);

    public void startKontagent(String apiKey, String mode);

    public void startPeakAPI(String apiKey, String mode);

    public void stop();

    public void sendEvent(String eventType, String eventName, String eventValue, String eventTag1,
            String eventTag2, String eventTag3, String eventData);

    public void sendDeviceInfo(String data);

    public String getAdvertisingId();

    public void getAdvertisingIdAsync(String idProvider);

    public boolean isAutoRotateEnabled();

    public String getDeviceId();

    public String getAnalyticsUserId();

    public boolean isFacebookInstalled();

    public void onPause();

    public void onResume();
}
