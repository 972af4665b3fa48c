/*
 * Supplies device identifiers through the Peak context: the Android settings ID, and the Google
 * Play Services advertising ID with its tracking flag. Both public methods catch every exception
 * and return a fallback instead: an empty string, or an AidInfo that keeps its defaults.
 */
package net.renroria.peakapi.utils;

import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

import net.renroria.peakapi.Peak;
import net.renroria.peakapi.internal.PeakLog;

public class IdHelper {

    static final String TAG = "Peak-IdHelper";

    /**
     * Synchronized on the class. Returns "" when the setting is null, when it equals the fixed
     * value checked below, or when the lookup throws.
     */
    public synchronized static String getAndroidId() {
        String deviceId = "";

        try {
            deviceId = Settings.Secure.getString(Peak.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceId == null || deviceId.contentEquals("9774d56d682e549c")) {
                deviceId = "";
            }
        } catch (Exception e) {
            PeakLog.e(TAG, "Can not fetch DeviceId:", e);
        }

        return deviceId;
    }

    public static AidInfo getAidInfo() {
        AidInfo out = new AidInfo();

        try {
            // If Play Services is not available this returns null; the call on it then throws, and
            // the catch leaves out with aid "" and aidEnabled true.
            AdvertisingIdClient.Info aidInfo = getAdIdInfoService();
            out.setAid(aidInfo.getId());
            // Enabled means the user has not turned on limit ad tracking.
            out.setAidEnabled(!aidInfo.isLimitAdTrackingEnabled());

        } catch (Exception e) {
            PeakLog.e(TAG, "Can not fetch AidInfo:", e);
        }

        return out;
    }


    /**
     * Returns null unless Play Services reports SUCCESS; the advertising ID call can still throw
     * the declared IO and Play Services exceptions to the caller.
     */
    private static AdvertisingIdClient.Info getAdIdInfoService() throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        AdvertisingIdClient.Info adInfo = null;
        int resultCode;

        try {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            resultCode = googleAPI.isGooglePlayServicesAvailable(Peak.getContext());
        } catch (Exception e) {
            PeakLog.e(TAG, "Can not fetch GPS availability the old way, try another approach.", e);
            // If the GoogleApiAvailability check throws, the older static utility is asked the
            // same availability question.
            resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Peak.getContext());
        }


        if (resultCode == ConnectionResult.SUCCESS) {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(Peak.getContext());
        }

        return adInfo;
    }

    /**
     * Result holder whose defaults, an empty aid and aidEnabled true, remain whenever the lookup
     * fails.
     */
    public static class AidInfo {
        String aid = "";
        boolean aidEnabled = true;

        public String getAid() {
            return aid;
        }

        public void setAid(String aid) {
            this.aid = aid;
        }

        public boolean isAidEnabled() {
            return aidEnabled;
        }

        public void setAidEnabled(boolean aidEnabled) {
            this.aidEnabled = aidEnabled;
        }
    }
}
