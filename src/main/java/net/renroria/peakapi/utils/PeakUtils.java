package net.renroria.peakapi.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.renroria.peakapi.Peak;
import net.renroria.peakapi.internal.PeakLog;
import net.renroria.peakapi.internal.db.DbOpenHelper;
import net.renroria.peakapi.internal.exceptions.PeakApiException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * String, map and JSON helpers, and the values that outlive a run, kept in the properties table.
 */
public class PeakUtils {
    private static final String TAG = "Peak-PeakUtils";
    private static final String KEY_FIRST_RUN_DONE = "first_run_done";
    private static final String KEY_SENDER_ID = "sender_id.";

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * Every value becomes its string form, e.g. {"a":1} gives a -> "1".
     */
    public static Map<String, String> json2map(JSONObject json) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, String.valueOf(json.get(key)));
        }
        return map;
    }

    public static Map<String, String> mapClone(Map<String, String> map) {
        return map == null ? new HashMap<String, String>() : new HashMap<String, String>(map);
    }

    /**
     * A new object with the keys of both; where both have a key, the second's value wins.
     */
    public static JSONObject mergeJsonObjects(JSONObject first, JSONObject second) throws JSONException {
        JSONObject merged = new JSONObject();
        for (JSONObject json : new JSONObject[]{first, second}) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                merged.put(key, json.get(key));
            }
        }
        return merged;
    }

    /**
     * True only the first time it is asked on this install; the answer is recorded at once.
     */
    public static boolean isFirstRun() {
        if (getString(KEY_FIRST_RUN_DONE, null) != null) {
            return false;
        }
        saveString(KEY_FIRST_RUN_DONE, "true");
        return true;
    }

    /**
     * The install's sender id for this API key, made on first use and kept.
     */
    public static String getSenderId(Context context, String apiKey) {
        DbOpenHelper db = DbOpenHelper.getInstance(context);
        String senderId = db.getValueForKey(KEY_SENDER_ID + apiKey);
        if (isEmpty(senderId)) {
            senderId = UUID.randomUUID().toString();
            try {
                db.insertOrUpdateProperty(KEY_SENDER_ID + apiKey, senderId);
            } catch (PeakApiException e) {
                PeakLog.e(TAG, "Can not save sender id.", e);
            }
        }
        return senderId;
    }

    public static void saveString(String key, String value) {
        try {
            DbOpenHelper.getInstance(Peak.getContext()).insertOrUpdateProperty(key, value);
        } catch (PeakApiException e) {
            PeakLog.e(TAG, "Can not save " + key, e);
        }
    }

    public static String getString(String key, String defaultValue) {
        String value = DbOpenHelper.getInstance(Peak.getContext()).getValueForKey(key);
        return value == null ? defaultValue : value;
    }
}
