/*
 * Process-wide facade over one instance held by PeakInstanceHolder; every public method is static
 * and reads or writes that instance's volatile fields. init must run first: it stores the
 * application context, key, environment, an HTTP client and a lifecycle manager, and hands the
 * context to PeakApiServices, to which the event methods post work. Device information lives in a
 * shared CPU parameter map whose data entry is a JSON string; sendDeviceInformation and
 * appendCpuData merge into it, and the map passed through PeakUtils.mapClone is what gets
 * scheduled. Activity callbacks are forwarded to the lifecycle manager.
 */
package net.renroria.peakapi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.renroria.peakapi.internal.PeakLog;
import net.renroria.peakapi.utils.PeakUtils;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * PeakAPI main access class.
 */
public class Peak {
    private static final String TAG = "Peak-PeakMain";
    public static final String VERSION_NAME = "1.5.6";

    /**
     * Application context from init; null means init never succeeded, which startSession checks.
     */
    private volatile Context context;
    private volatile String apiKey;
    private volatile String senderId;
    private volatile Environment environment;
    /**
     * Shared, mutable CPU parameters; the data entry holds a JSON object as a string, and the map
     * is edited in place rather than reassigned.
     */
    private volatile Map<String, String> cpuParams = new HashMap<>();
    private volatile boolean debugEnabled;
    /**
     * Only assigned by a successful init; the onActivity forwarders dereference it, so they need
     * init first.
     */
    private volatile PeakLifeCycleManager lifeCycleManager;
    private OkHttpClient httpClient;

    /**
     * Constructor.
     */
    private Peak() {
        // empty
    }

    public static void init(Context context, String apiKey, Environment peakEnvironment) {
        if (PeakUtils.isEmpty(apiKey)) {
            PeakLog.e(TAG, "API Key is not valid. Peak API will not start!", new IllegalArgumentException("API Key may not be null or empty!"));
        } else {
            // Keeps the application context rather than the caller's activity, so the singleton
            // does not hold on to an activity.
            getInstance().context = context.getApplicationContext();
            getInstance().apiKey = apiKey;
            getInstance().environment = peakEnvironment;
            // Connect, write and read timeouts are each 60000 ms, i.e. 60 seconds.
            getInstance().httpClient = new OkHttpClient.Builder().connectTimeout(60000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(60000L, TimeUnit.MILLISECONDS).readTimeout(60000L, TimeUnit.MILLISECONDS).build();
            // Lets PeakApiServices build its main-looper handler and scheduler, through which the
            // schedule calls post their work.
            PeakApiServices.setContext(getInstance().context);
            getInstance().lifeCycleManager = new PeakLifeCycleManager();
        }
    }

    public static void sendDeviceInformation(JSONObject jsonParams) {
        // A null or empty object skips the merge, but the current CPU params are still scheduled
        // below.
        if (jsonParams != null && jsonParams.length() > 0) {
            try {
                Map<String, String> paramTmp = Peak.getCpuParams();
                if (paramTmp == null) {
                    paramTmp = new HashMap<>();
                }

                if (paramTmp.get("data") == null) {
                    paramTmp.put("data", "{}");
                }

                // Example: stored data {"a":"1"} merged with {"a":"2","b":"3"} becomes
                // {"a":"2","b":"3","dev_sent_by":"manual"}, since new keys override old ones.
                JSONObject oldDataJson = new JSONObject(paramTmp.get("data"));
                Map<String, String> oldData = PeakUtils.json2map(oldDataJson);
                Map<String, String> newData = PeakUtils.json2map(jsonParams);
                oldData.putAll(newData);
                // Marks the data as manually sent; PeakGcmRegistrationService writes "sdk" to this
                // key instead via appendCpuData.
                oldData.put("dev_sent_by", "manual");
                JSONObject mergedDataJson = new JSONObject(oldData);
                Peak.getCpuParams().put("data", mergedDataJson.toString());
            } catch (Exception e) {
                PeakLog.e(TAG, e.getMessage(), e);
            }
        }
        // Runs whether the merge happened, was skipped or failed.
        PeakApiServices.scheduleDeviceInformation(PeakUtils.mapClone(Peak.getCpuParams()));
    }

    /**
     * Sets one key inside the data JSON string, creating {} first if absent; e.g.
     * ("dev_sent_by","sdk") on {"a":"1"} gives {"a":"1","dev_sent_by":"sdk"}.
     */
    public static void appendCpuData(String key, String value) {
        try {
            Map<String, String> paramTmp = Peak.getCpuParams();
            if (paramTmp == null) {
                paramTmp = new HashMap<>();
            }

            if (paramTmp.get("data") == null) {
                paramTmp.put("data", "{}");
            }

            JSONObject oldDataJson = new JSONObject(paramTmp.get("data"));
            oldDataJson.put(key, value);
            Peak.getCpuParams().put("data", oldDataJson.toString());
        } catch (Exception e) {
            PeakLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Without a context from init this only logs; otherwise it starts the tracker and, on first
     * run, also schedules an APA message.
     */
    static void startSession() {
        if (getInstance().context == null) {
            PeakLog.e(TAG, "Peak.init method has not been called. Peak API will not start!", new IllegalStateException(
                    "Peak.init method must be called either in Application.onCreate or in onCreate of launcher activity!"));
        } else {
            PeakApiServices.startTracker(getInstance().context);
            if (PeakUtils.isFirstRun()) {
                PeakApiServices.scheduleApaMessage();
            }
        }
    }

    static void stopSession() {
        PeakApiServices.stopTracker();
    }

    public static void enableDebug() {
        getInstance().debugEnabled = true;
    }

    public static void disableDebug() {
        getInstance().debugEnabled = false;
    }

    public static void customEvent(String eventName) {
        customEvent(eventName, null);
    }

    public static void customEvent(String eventName, Map<String, String> params) {
        PeakApiServices.scheduleCustomEvent(eventName, params);
    }

    public static String getSessionId() {
        return PeakApiServices.getSessionId();
    }

    public static Context getContext() {
        return getInstance().context;
    }

    public static String getApiKey() {
        return getInstance().apiKey;
    }

    public static String getSenderId() {
        // Computed lazily and cached; recomputed on each call while the result is null or empty.
        if (PeakUtils.isEmpty(getInstance().senderId)) {
            getInstance().senderId = PeakUtils.getSenderId(getInstance().context, getInstance().apiKey);
        }
        return getInstance().senderId;
    }

    public static boolean isDebugEnabled() {
        return getInstance().debugEnabled;
    }

    public static Environment getEnvironment() {
        return getInstance().environment;
    }

    public static boolean isFirstRun() {
        return PeakUtils.isFirstRun();
    }

    public static OkHttpClient getHttpClient() {
        return getInstance().httpClient;
    }

    public static Map<String, String> getCpuParams() {
        return getInstance().cpuParams;
    }

    /**
     * Needs init first for the context; if Play services are unavailable only the error text is
     * logged and no registration runs.
     */
    public static void registerToGcm(String senderId) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(getInstance().context);
        if (result == ConnectionResult.SUCCESS) {
            // The sender id is saved before the service starts, so it is kept even if token
            // retrieval later fails.
            PeakUtils.saveString("gcm.sender.id", senderId);
            getInstance().context.startService(PeakGcmRegistrationService.newIntent(getInstance().context, senderId));
        } else {
            PeakLog.e(TAG, googleAPI.getErrorString(result));
        }
    }

    public static void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        getInstance().lifeCycleManager.onActivityCreated(activity, savedInstanceState);
    }

    public static void onActivityStarted(Activity activity) {
        getInstance().lifeCycleManager.onActivityStarted(activity);
    }

    public static void onActivityResumed(Activity activity) {
        getInstance().lifeCycleManager.onActivityResumed(activity);
    }

    public static void onActivityPaused(Activity activity) {
        getInstance().lifeCycleManager.onActivityPaused(activity);
    }

    public static void onActivityStopped(Activity activity) {
        getInstance().lifeCycleManager.onActivityStopped(activity);
    }

    public static void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        getInstance().lifeCycleManager.onActivitySaveInstanceState(activity, outState);
    }

    public static void onActivityDestroyed(Activity activity) {
        getInstance().lifeCycleManager.onActivityDestroyed(activity);
    }

    private synchronized static Peak getInstance() {
        return PeakInstanceHolder.instance;
    }

    private static class PeakInstanceHolder {
        private static Peak instance = new Peak();
    }

    /**
     * TEST or PRODUCTION; PeakAnalytics picks TEST only for its "test" mode string.
     */
    public enum Environment {
        TEST, PRODUCTION
    }
}
