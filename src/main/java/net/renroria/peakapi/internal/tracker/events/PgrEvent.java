/*
 * Queues a "pgr" call built only from the shared Event fields, the timestamp and the current
 * session id; the URL is stored as a task, and a null URL is only logged.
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

public class PgrEvent extends Event {
    private static final String EVENT_TYPE = "pgr/";

    public PgrEvent(Context context) {
        super(context);
    }

    @Override
    public void performEventAction() {
        Map<String, String> params = new HashMap<String, String>();

        // When the sender id lookup fails, the URL lacks sdk_v and device_id, but it is still
        // queued.
        enrichParams(params);
        enrichEpoch(params);
        // The session id is taken from Peak when the event runs, not when it is created.
        params.put(KEY_SESSION_ID, Peak.getSessionId());

        UrlBuilder urlBuilder = new UrlBuilder();
        String url = urlBuilder.buildUrl(EVENT_TYPE, params);
        if (url != null) {
            try {
                DbOpenHelper.getInstance(context).createTask("url", url);
            } catch (PeakApiException e) {
                PeakLog.e(TAG, "PGR scheduled failed.", e);
            }
        } else {
            PeakLog.w(TAG, "Ignoring PGR message due to URL error");
        }
    }
}
