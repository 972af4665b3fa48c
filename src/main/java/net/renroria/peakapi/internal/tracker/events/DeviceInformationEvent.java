/*
 * Queues a "cpu" call that carries device, carrier, OS, app version, push token and identifier
 * fields. The caller's map is kept and changed in place. performEventAction saves the raw "data"
 * value, and enrichDeviceParams fills the map and Base64-encodes "data". Once the URL is built,
 * the raw value is put back, so the map again holds unencoded JSON. Unlike the base class, this
 * event always replaces the timestamp with the current time.
 */
package net.renroria.peakapi.internal.tracker.events;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Map;

import net.renroria.peakapi.Peak;
import net.renroria.peakapi.internal.PeakLog;
import net.renroria.peakapi.internal.db.DbOpenHelper;
import net.renroria.peakapi.internal.exceptions.PeakApiException;
import net.renroria.peakapi.internal.tracker.UrlBuilder;
import net.renroria.peakapi.utils.DeviceHelper;
import net.renroria.peakapi.utils.IdHelper;
import net.renroria.peakapi.utils.PeakUtils;

import org.json.JSONObject;

public class DeviceInformationEvent extends Event {
    private static final String EVENT_TYPE = "cpu/";
    private static final String KEY_MANUFACTURER = "m";
    private static final String KEY_CARRIER = "c";
    private static final String KEY_MODEL = "d";
    private static final String KEY_OS = "os";
    private static final String KEY_V_MAJ = "v_maj";
    private static final String KEY_PUSH_TOKEN = "push_token";

    /**
     * These two keys are visible in the package, so Event.enrichParams writes device_id under the
     * same key.
     */
    static final String KEY_DEVICE_ID = "device_id";
    static final String KEY_AID = "aid";

    private Map<String, String> params;

    public DeviceInformationEvent(Context context, Map<String, String> params, final String sessionId) {
        super(context);
        this.params = params;
        // A null map throws here, when the event is created.
        this.params.put(KEY_SESSION_ID, sessionId);
    }

    @Override
    void enrichEpoch(Map<String, String> params) {
        // This always overwrites "ts", even one the caller supplied. The base version keeps an
        // existing value.
        params.put(KEY_TIMESTAMP, String.valueOf(System.currentTimeMillis() / 1000l));
    }

    @Override
    public void performEventAction() {
        // This may be null when the caller sent no "data"; the same value is restored after the
        // URL is built.
        String data = params.get(KEY_DATA);
        enrichDeviceParams();

        PeakLog.d(TAG, "Scheduling Device Information event.");

        UrlBuilder urlBuilder = new UrlBuilder();
        // The URL is built from the map after encoding, so it carries the Base64 form of "data".
        String url = urlBuilder.buildUrl(EVENT_TYPE, params);
        // Here we will revert the data back to old because it's now base64 encoded at enrichDeviceParams method.
        params.put(KEY_DATA, data);
        if (url != null) {
            try {
                DbOpenHelper.getInstance(context).createTask("url", url);
            } catch (PeakApiException e) {
                PeakLog.e(TAG, "Device Information event schedule failed.", e);
            }
        } else {
            PeakLog.w(TAG, "Ignoring Device Information event due to URL error.");
        }
    }

    /**
     * The steps run in order, and any exception skips the rest; the URL is still built from
     * whatever was filled in by then.
     */
    private void enrichDeviceParams() {
        try {
            enrichParams(params);
            // This is set again here because enrichParams returns before sdk_v when the sender id
            // cannot be read.
            params.put(KEY_SDK_VERSION, Peak.VERSION_NAME);

            PackageInfo pInfo = null;

            try {
                // If this fails, v_maj is left out and pInfo stays null, so the dev_game_* fields
                // below are skipped too.
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String version = pInfo.versionName;
                params.put(KEY_V_MAJ, version);
            } catch (Exception e) {
                PeakLog.e(TAG, "Error getting v_maj value.", e);
            }

            try {
                // The merge runs only when the caller gave "data", and that value must parse as
                // JSON. When it already has "dev_aid_enabled", false is passed to
                // getDeviceDetails.
                if (params.containsKey(KEY_DATA)) {
                    String existingData = params.get(KEY_DATA);
                    JSONObject deviceInfoDataObj = new JSONObject(existingData);
                    boolean getAid = !deviceInfoDataObj.has("dev_aid_enabled");
                    JSONObject mergedJson = PeakUtils.mergeJsonObjects(deviceInfoDataObj, new DeviceHelper(context).getDeviceDetails(getAid));
                    if (pInfo != null) {
                        mergedJson.put("dev_game_v_name", pInfo.versionName);
                        mergedJson.put("dev_game_v_code", pInfo.versionCode);
                        mergedJson.put("dev_sdk_v", Peak.VERSION_NAME);
                    }
                    params.put(KEY_DATA, mergedJson.toString());
                }
            } catch (Exception e) {
                // A failed parse or merge leaves "data" as the caller gave it, and the other
                // fields are still added.
                PeakLog.e(TAG, e.getMessage(), e);
            }

            params.put(KEY_OS, "android_" + Build.VERSION.SDK_INT);
            params.put(KEY_MANUFACTURER, Build.MANUFACTURER);

            String carrier = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();

            // The carrier is only added when the network operator name is not empty.
            if (PeakUtils.isNotEmpty(carrier)) {
                params.put(KEY_CARRIER, carrier);
            }

            String deviceId = IdHelper.getAndroidId();
            // This overwrites the device_id that enrichParams already set, with the same lookup.
            params.put(KEY_DEVICE_ID, deviceId);

            String aid = params.get(KEY_AID);
            // A caller-supplied aid is kept, and the lookup runs only when it is missing or empty.
            if (aid == null || aid.isEmpty()) {
                aid = IdHelper.getAidInfo().getAid();
                if (PeakUtils.isNotEmpty(aid)) {
                    params.put(KEY_AID, aid);
                }
            }

            String pushToken = PeakUtils.getString("registration_id", null);

            // The push token read under "registration_id" is sent only when it is not empty.
            if (PeakUtils.isNotEmpty(pushToken)) {
                params.put(KEY_PUSH_TOKEN, pushToken);
            }

            params.put(KEY_MODEL, Build.MODEL);

            // Encoding comes last, so "data" is Base64-encoded after the device details have been
            // merged in.
            enrichEpoch(params);
            encodeData(params);

        } catch (Exception e) {
            PeakLog.e(TAG, "Cannot enrich device params", e);
        }
    }
}
