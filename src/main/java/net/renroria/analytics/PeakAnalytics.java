/*
 * Bridges a Unity game to two analytics backends, Kontagent and PeakAPI. After initialize binds
 * the activity and builds a PeakDeviceInfo, each start method opens one backend session and sets
 * its flag. sendEvent, sendDeviceInfo, stop and the lifecycle calls then act only on backends
 * whose flag is set. Results and log text go back to Unity through UnitySendMessage posted to the
 * UI thread, addressed to the object named by proxyName. initialize must run before the start,
 * send and id calls, because they read the activity or device info it sets.
 */
package net.renroria.analytics;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.kontagent.Kontagent;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import net.renroria.peakapi.Peak;

import org.json.JSONException;
import org.json.JSONObject;

public class PeakAnalytics implements AnalyticsInterface {
    private Activity activity;
    /**
     * Name of the Unity object that receives the NativeCallLog and NativeCallAdvertisingIdReceived
     * messages.
     */
    private String proxyName;
    private DeviceInfoInterface deviceInfo;
    /**
     * Each flag is set by its matching start method and gates later calls into that SDK.
     */
    private boolean isKontagentStarted;
    private boolean isPeakAPIStarted;
    /**
     * Mode string that turns on debug output for both backends and selects Peak's TEST
     * environment; any other value, including null, means production.
     */
    public static String TEST_MODE = "test";

    public PeakAnalytics(String proxyName) {
        this.proxyName = proxyName;
    }

    public void initialize(Activity activity) {
        this.activity = activity;
        this.deviceInfo = new PeakDeviceInfo(activity);
    }

    public void startKontagent(final String apiKey, final String kontagentMode) {
        // Only the exact string "test" enables debug; the mode itself is passed through unchanged
        // to startSession.
        if (TEST_MODE.equals(kontagentMode)) {
            Kontagent.enableDebug();
        } else {
            Kontagent.disableDebug();
        }
        Kontagent.startSession(apiKey, activity, kontagentMode);
        isKontagentStarted = true;
        callLog("Analytics Kontagent session started");
    }

    public void startPeakAPI(String apiKey, String peakAPIMode) {
        // Any mode other than "test", such as "production" or null, maps to PRODUCTION, which also
        // turns debug off after init.
        Peak.Environment peakAPIEnv;
        if (TEST_MODE.equals(peakAPIMode)) {
            peakAPIEnv = Peak.Environment.TEST;
        } else {
            peakAPIEnv = Peak.Environment.PRODUCTION;
        }
        Peak.init(activity, apiKey, peakAPIEnv);
        if (peakAPIEnv == Peak.Environment.PRODUCTION) {
            Peak.disableDebug();
        } else {
            Peak.enableDebug();
        }
        isPeakAPIStarted = true;
        callLog("Analytics PeakAPI session started");
    }

    /**
     * Ends Kontagent's session and reports the activity as destroyed to Peak's lifecycle manager.
     */
    public void stop() {
        if (isKontagentStarted) {
            Kontagent.stopSession();
        }
        if (isPeakAPIStarted) {
            Peak.onActivityDestroyed(activity);
        }
    }

    public void sendEvent(String eventType, String eventName, String eventValue, String eventTag1,
            String eventTag2, String eventTag3, String eventData) {
        // The tags become st1 to st3, the name becomes l and the value becomes v; the same map
        // instance goes to both backends.
        Map<String, String> paramsMap = createParameterMap(eventTag1, eventTag2, eventTag3, eventName, eventValue,
                eventData);
        if (isKontagentStarted)
            Kontagent.customEvent(eventType, paramsMap);
        if (isPeakAPIStarted)
            Peak.customEvent(eventType, paramsMap);
    }

    public void sendDeviceInfo(String data) {
        // Kontagent gets v_maj set to the app's version code and a data string holding the
        // caller's JSON plus device_id and aid; null or unparsable data starts from an empty
        // object.
        if (isKontagentStarted) {
            Map<String, String> kontagentParams = new HashMap<String, String>();
            // getAppVersionCode returns null when the package lookup fails, so v_maj can be null.
            kontagentParams.put("v_maj", getAppVersionCode());
            JSONObject jsonObject = null;
            if (data != null) {
                try {
                    jsonObject = new JSONObject(data);
                } catch (JSONException e) {
                    callLog("Failed to parse data. " + e.getMessage());
                    jsonObject = new JSONObject();
                }
            } else {
                jsonObject = new JSONObject();
            }
            try {
                jsonObject.put("device_id", getDeviceId());
                jsonObject.put("aid", getAdvertisingId());
            } catch (JSONException e) {
                callLog("Failed to add device_id and aid to the kontagent data. " + e.getMessage());
            }
            kontagentParams.put("data", jsonObject.toString());
            Kontagent.sendDeviceInformation(kontagentParams);
        }
        if (isPeakAPIStarted) {
            // Peak gets the parsed JSON, or null when data is null or unparsable;
            // Peak.sendDeviceInformation then skips its merge and schedules only its stored CPU
            // params.
            JSONObject jsonObject = null;
            if (data != null) {
                try {
                    jsonObject = new JSONObject(data);
                } catch (JSONException e) {
                    callLog("Failed to parse data. " + e.getMessage());
                }
            }
            Peak.sendDeviceInformation(jsonObject);
        }
    }

    public String getAdvertisingId() {
        // Returns the id cached by an earlier async fetch, otherwise a direct lookup; null if that
        // lookup fails.
        return deviceInfo.getAdvertisingId();
    }

    public void getAdvertisingIdAsync(final String idProvider) {
        // The id may arrive off the UI thread, so it is re-posted there before UnitySendMessage.
        deviceInfo.getAdvertisingIdAsync(idProvider, new DeviceInfoInterface.AdvertisingIdListener() {
            public void onAdvertisingIdReceived(final String id) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        UnityPlayer.UnitySendMessage(proxyName, "NativeCallAdvertisingIdReceived", id);
                    }
                });
            }

            public void onError(Throwable e) {
                callLog("Failed to get google ad id." + e.getMessage());
            }
        });
    }

    @Override
    public String getDeviceId() {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public boolean isFacebookInstalled() {
        return false;
    }

    public boolean isAutoRotateEnabled() {
        return false;
    }

    public String getAnalyticsUserId() {
        // Kontagent's sender id wins when both sessions are started; with neither started, an
        // empty string is returned.
        if (isKontagentStarted)
            return Kontagent.getSenderId();
        else if (isPeakAPIStarted)
            return Peak.getSenderId();
        else
            return "";
    }

    /**
     * Only Peak receives lifecycle callbacks; Kontagent's session is not touched here.
     */
    public void onPause() {
        if (isPeakAPIStarted) {
            Peak.onActivityPaused(activity);
        }
    }

    public void onResume() {
        if (isPeakAPIStarted) {
            Peak.onActivityResumed(activity);
        }
    }

    /**
     * Null arguments are left out rather than stored, so a call with only a name set yields
     * {l=name}.
     */
    private Map<String, String> createParameterMap(String st1, String st2, String st3, String l, String v, String data) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.clear();
        if (st1 != null) {
            parameters.put("st1", st1);
        }
        if (st2 != null) {
            parameters.put("st2", st2);
        }
        if (st3 != null) {
            parameters.put("st3", st3);
        }
        if (l != null) {
            parameters.put("l", l);
        }
        if (v != null) {
            parameters.put("v", v);
        }
        if (data != null) {
            parameters.put("data", data);
        }
        return parameters;
    }

    private void callLog(final String log) {
        // Hops to the UI thread before messaging Unity; it dereferences activity, so it needs
        // initialize to have run.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                UnityPlayer.UnitySendMessage(proxyName, "NativeCallLog", log);
            }
        });
    }

    private String getAppVersionCode() {
        // Stays null when the lookup throws; the failure is reported through callLog.
        String versionCode = null;
        try {
            PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionCode = String.valueOf(pinfo.versionCode);
        } catch (Exception e) {
            callLog("Failed to get app version code");
        }
        return versionCode;
    }
}
