/*
 * Queues a "ses" call that reports a session state change. A STOP event also carries the session
 * length and the time in the foreground, both in seconds. The state constructor sends only the
 * state, while the time-based constructor always means STOP.
 */
package net.renroria.peakapi.internal.tracker.events;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import net.renroria.peakapi.internal.PeakLog;
import net.renroria.peakapi.internal.db.DbOpenHelper;
import net.renroria.peakapi.internal.exceptions.PeakApiException;
import net.renroria.peakapi.internal.tracker.UrlBuilder;

public class SessionEvent extends Event {
    private static final String EVENT_TYPE = "ses/";
    private static final String KEY_STATE = "state";
    private static final String KEY_SESSION_TIME = "session_time";
    private static final String KEY_SCREEN_TIME = "screen_time";
    private String sessionId;
    private State state;
    /**
     * -1 marks "not measured". Only STOP sends these fields, so a STOP built with the state
     * constructor sends -1 for both.
     */
    private int sessionTime = -1;
    private int screenTime = -1;

    public enum State {
        START(1), BACKGROUND(2), FOREGROUND(3), STOP(4);

        private int value;

        State(int v) {
            value = v;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Milliseconds are rounded to whole seconds. With appTime 125400 and backgroundTime 30600,
     * session_time is round(125.4) = 125 and screen_time is round(94.8) = 95.
     */
    public SessionEvent(Context context, String sessionId, long appTime, long backgroundTime) {
        super(context);
        this.sessionId = sessionId;
        this.state = State.STOP;
        sessionTime = Math.round(appTime / 1000.0F);
        screenTime = Math.round((appTime - backgroundTime) / 1000.0F);
    }

    public SessionEvent(Context context, String sessionId, State state) {
        super(context);
        this.sessionId = sessionId;
        this.state = state;
    }

    @Override
    public void performEventAction() {
        Map<String, String> params = new HashMap<String, String>();

        enrichParams(params);
        enrichEpoch(params);
        // String.valueOf turns a null session id into the text "null" rather than failing.
        params.put(KEY_SESSION_ID, String.valueOf(sessionId));
        // The state is sent as its number, from 1 for START to 4 for STOP.
        params.put(KEY_STATE, String.valueOf(state.getValue()));
        if (state == State.STOP) {
            params.put(KEY_SESSION_TIME, String.valueOf(sessionTime));
            params.put(KEY_SCREEN_TIME, String.valueOf(screenTime));
        }

        UrlBuilder urlBuilder = new UrlBuilder();
        String url = urlBuilder.buildUrl(EVENT_TYPE, params);
        if (url != null) {
            try {
                DbOpenHelper.getInstance(context).createTask("url", url);
            } catch (PeakApiException e) {
                PeakLog.e(TAG, "SES scheduled failed.", e);
            }
        } else {
            PeakLog.w(TAG, "Ignoring SES message due to URL error");
        }
    }
}
