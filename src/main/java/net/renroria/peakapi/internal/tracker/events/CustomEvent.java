/*
 * Queues a named, application-defined event. The constructor keeps the caller's map, or a new one
 * when it is null, and adds the name under "n" and the session id. performEventAction merges the
 * device and advertising ids into the JSON "data" value, adds the shared fields and timestamp,
 * Base64-encodes "data", and stores the URL as a task. enrichData must run before encodeData,
 * because it parses "data" as plain JSON.
 */
package net.renroria.peakapi.internal.tracker.events;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import net.renroria.peakapi.internal.PeakLog;
import net.renroria.peakapi.internal.db.DbOpenHelper;
import net.renroria.peakapi.internal.exceptions.PeakApiException;
import net.renroria.peakapi.internal.tracker.UrlBuilder;
import net.renroria.peakapi.utils.IdHelper;
import net.renroria.peakapi.utils.PeakUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomEvent extends Event {
    private static final String EVENT_TYPE = "evt/";
    private static final String KEY_EVENT_NAME = "n";
    private final Map<String, String> params;

    public CustomEvent(Context context, String eventName, Map<String, String> eventParams, String sessionId) {
        super(context);

        if (eventParams == null) {
            eventParams = new HashMap<String, String>();
        }
        // The caller's map is used as is, so these puts and all later enrichment change the map
        // the caller passed.
        params = eventParams;
        params.put(KEY_EVENT_NAME, eventName);
        // A "n" or "session_id" key the caller already set is replaced here.
        params.put(KEY_SESSION_ID, sessionId);
    }

    @Override
    public void performEventAction() {
        enrichData(params);
        enrichParams(params);
        // A "ts" already in the caller's map is kept.
        enrichEpoch(params);
        encodeData(params);

        UrlBuilder urlBuilder = new UrlBuilder();
        String url = urlBuilder.buildUrl(EVENT_TYPE, params);
        if (url != null) {
            try {
                DbOpenHelper.getInstance(context).createTask("url", url);
            } catch (PeakApiException e) {
                PeakLog.e(TAG, "Custom message scheduled failed.", e);
            }
        } else {
            PeakLog.w(TAG, "Ignoring EVT message due to URL error");
        }
    }

    /**
     * When "data" is missing or empty, it starts as an empty object, so afterwards "data" holds at
     * least "{}". When "data" is not valid JSON, the method returns and "data" stays untouched,
     * without the ids.
     */
    private void enrichData(Map<String, String> params) {
        try {
            JSONObject dataObj;
            if (params.containsKey(KEY_DATA) && !PeakUtils.isEmpty(params.get(KEY_DATA))) {
                String data = params.get(KEY_DATA);
                try {
                    dataObj = new JSONObject(data);
                } catch (JSONException e) {
                    PeakLog.e(TAG, "Error enriching the 'data' value of " + "evt" + " message; the 'data' is not json, cannot add device_id.", e);
                    return;
                }
            } else {
                dataObj = new JSONObject();
            }

            String deviceId = IdHelper.getAndroidId();
            if (!PeakUtils.isEmpty(deviceId)) {
                // A caller-supplied device_id in the JSON is replaced; it is only logged as a
                // warning.
                if (dataObj.has("device_id")) {
                    PeakLog.w(TAG, "Overwriting the 'data' value of " + "evt" + " message, the 'device_id' field value: '" + dataObj.get("device_id") + "' is being replaced with: '"
                            + deviceId + "'.");
                }
                dataObj.put("device_id", deviceId);
            } else {
                PeakLog.w(TAG, "Couldn't get device_id.");
            }

            String aid = IdHelper.getAidInfo().getAid();
            if (!PeakUtils.isEmpty(aid)) {
                if (dataObj.has("aid")) {
                    PeakLog.w(TAG, "Overwriting the 'data' value of " + "evt" + " message, the 'aid' field value: '" + dataObj.get("aid") + "' is being replaced with: '"
                            + aid + "'.");
                }
                dataObj.put("aid", aid);
            } else {
                PeakLog.w(TAG, "Couldn't get aid.");
            }

            // The merged JSON is written back as text, which encodeData then Base64-encodes.
            params.put(KEY_DATA, dataObj.toString());
        } catch (Exception e) {
            // Any other failure leaves "data" as it was before this method.
            PeakLog.e(TAG, "Error while enriching the 'data' value of " + "evt" + " message.", e);
        }
    }
}
