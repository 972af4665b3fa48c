/*
 * Queues an "apa" call made only of the shared Event fields, the timestamp and the current session
 * id from Peak; the URL is stored as a "url" task in the database, and a null URL is only logged.
 */
package net.renroria.peakapi.internal.tracker.events;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import net.renroria.peakapi.Peak;
import net.renroria.peakapi.internal.PeakLog;
import net.renroria.peakapi.internal.db.DbOpenHelper;
import net.renroria.peakapi.internal.exceptions.PeakApiException;
import net.renroria.peakapi.internal.tracker.UrlBuilder;

public class ApaEvent extends Event {
    private static final String EVENT_TYPE = "apa/";

    public ApaEvent(Context context) {
        super(context);
    }

    @Override
    public void performEventAction() {
        // The start time is used only by the debug log that reports how long scheduling took.
        long start = System.currentTimeMillis();
        Map<String, String> params = new HashMap<String, String>();

        // If the sender id cannot be read, enrichParams returns early, so the URL then has no
        // sdk_v or device_id.
        enrichParams(params);
        enrichEpoch(params);
        // The session id is read when the event runs, not when it is created.
        params.put(KEY_SESSION_ID, Peak.getSessionId());

        UrlBuilder urlBuilder = new UrlBuilder();
        String url = urlBuilder.buildUrl(EVENT_TYPE, params);
        if (url != null) {
            try {
                DbOpenHelper.getInstance(context).createTask("url", url);
                PeakLog.d(TAG, "APA message scheduled in %d ms.", System.currentTimeMillis() - start);
            } catch (PeakApiException e) {
                PeakLog.e(TAG, "APA message scheduled failed.", e);
            }
        } else {
            PeakLog.w(TAG, "Ignoring APA message due to URL error");
        }
    }
}
