/*
 * Supplies device and advertising ids for PeakAnalytics. The advertising id is cached in a field
 * once FetchAdvertisingIdTask has run; getAdvertisingId reads that cache or falls back to a direct
 * lookup that does not fill it, and getAdvertisingIdAsync always starts a new background fetch
 * that refreshes it.
 */
package net.renroria.analytics;

import android.app.Activity;
import android.os.AsyncTask;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class PeakDeviceInfo implements DeviceInfoInterface {
    private Activity activity;
    /**
     * Cache filled only by FetchAdvertisingIdTask; for the AMAZON provider it holds an empty
     * string.
     */
    private String advertisingId;
    public final static String GOOGLE_PLAY = "1";
    public final static String AMAZON = "4";

    public PeakDeviceInfo(Activity activity) {
        this.activity = activity;
    }

    public void getAdvertisingIdAsync(final String idProvider, final AdvertisingIdListener listener) {
        // A cached id is delivered at once, yet a fresh fetch still follows, so the listener can
        // be called twice.
        if (advertisingId != null) {
            listener.onAdvertisingIdReceived(advertisingId);
        }
        // AsyncTask instances are created and executed on the UI thread, hence the post.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                FetchAdvertisingIdTask task = new FetchAdvertisingIdTask(idProvider);
                task.execute(listener);
            }
        });
    }

    public String getAdvertisingId() {
        String advertisingId = null;
        if (this.advertisingId != null) {
            advertisingId = this.advertisingId;
        } else {
            try {
                advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return advertisingId;
    }

    public String getDeviceId() {
        // Stays null if reading ANDROID_ID throws.
        String id = null;
        try {
            id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            // ignore
        }
        return id;
    }

    private class FetchAdvertisingIdTask extends AsyncTask<AdvertisingIdListener, Void, String> {
        private String idProvider;

        public FetchAdvertisingIdTask(String idProvider) {
            this.idProvider = idProvider;
        }

        @Override
        protected String doInBackground(AdvertisingIdListener... params) {
            String advertisingId = null;
            AdvertisingIdListener listener = params[0];
            try {
                // For the AMAZON provider no id is looked up: the cache becomes an empty string
                // and the listener is not called.
                if (AMAZON.equals(idProvider)) {
                    advertisingId = PeakDeviceInfo.this.advertisingId = "";
                } else {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                    advertisingId = adInfo.getId();
                    PeakDeviceInfo.this.advertisingId = advertisingId;
                    // The listener gets the raw id, which may be null; only the task's return
                    // value is turned into an empty string.
                    listener.onAdvertisingIdReceived(advertisingId);
                    if (advertisingId == null) {
                        advertisingId = "";
                    }
                }
            } catch (Exception e) {
                // On any failure the listener's onError runs and the task result is null.
                listener.onError(e);
                advertisingId = null;
            }
            return advertisingId;
        }
    }

    public boolean isFacebookInstalled() {
        return false;
    }

    public boolean isAutoRotateEnabled() {
        return false;
    }
}
