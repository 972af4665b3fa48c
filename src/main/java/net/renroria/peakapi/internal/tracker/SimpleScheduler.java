package net.renroria.peakapi.internal.tracker;

import android.content.Context;
import android.os.Handler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import net.renroria.peakapi.PeakApiServices;
import net.renroria.peakapi.internal.PeakLog;
import net.renroria.peakapi.internal.db.DbOpenHelper;
import net.renroria.peakapi.internal.db.EventStatus;
import net.renroria.peakapi.internal.tracker.events.ApaEvent;
import net.renroria.peakapi.internal.tracker.events.CustomEvent;
import net.renroria.peakapi.internal.tracker.events.DeviceInformationEvent;
import net.renroria.peakapi.internal.tracker.events.Event;
import net.renroria.peakapi.internal.tracker.events.SessionEvent;

/**
 * Keeps the session and runs each event, then the ServiceInvoker, on one worker thread, so
 * events are stored and sent in the order they were scheduled. A session lives from start until
 * stopScheduler; between notifyEnd and the next start it is in background.
 */
public class SimpleScheduler {
    private static final String TAG = "Peak-SimpleScheduler";
    private final Context context;
    private final ServiceInvoker serviceInvoker;
    private final Handler mainHandler;
    private ExecutorService executor;
    private String sessionId;
    private long sessionStart;
    private long backgroundSince;
    private long backgroundTime;

    public SimpleScheduler(Context context) {
        this.context = context;
        this.serviceInvoker = new ServiceInvoker(context);
        this.mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Starts a new session, or brings the current one back to foreground. A new worker first
     * puts back the tasks that an earlier one left INPROGRESS, so they are sent again.
     */
    public synchronized void start() {
        if (executor == null || executor.isShutdown()) {
            DbOpenHelper.getInstance(context).updateEvents(EventStatus.INPROGRESS.asInt(), EventStatus.CREATED.asInt());
            executor = Executors.newSingleThreadExecutor();
        }
        long now = System.currentTimeMillis();
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
            sessionStart = now;
            backgroundTime = 0;
            backgroundSince = 0;
            PeakApiServices.scheduleSessionStart(sessionId);
        } else {
            if (backgroundSince > 0) {
                backgroundTime += now - backgroundSince;
                backgroundSince = 0;
            }
            PeakApiServices.scheduleSessionForeground(sessionId);
        }
    }

    public synchronized void stopScheduler() {
        if (executor != null) {
            executor.shutdown();
        }
        sessionId = null;
    }

    /**
     * The app went to background: queues the STOP event with the session's time so far and its
     * time on screen. Posted like the other schedule calls, so it follows the BACKGROUND event.
     */
    public synchronized void notifyEnd() {
        if (sessionId == null) {
            return;
        }
        final long now = System.currentTimeMillis();
        backgroundSince = now;
        final SessionEvent stop = new SessionEvent(context, sessionId, now - sessionStart, backgroundTime);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                schedule(stop);
            }
        });
    }

    public synchronized String getSessionId() {
        return sessionId;
    }

    public void scheduleCustomMessage(String eventName, Map<String, String> params) {
        schedule(new CustomEvent(context, eventName, params, getSessionId()));
    }

    public void scheduleDeviceInformation(Map<String, String> params) {
        schedule(new DeviceInformationEvent(context, params, getSessionId()));
    }

    public void scheduleApaMessage() {
        schedule(new ApaEvent(context));
    }

    public void scheduleSessionStart(String sessionId) {
        schedule(new SessionEvent(context, sessionId, SessionEvent.State.START));
    }

    public void scheduleSessionBackground(String sessionId) {
        schedule(new SessionEvent(context, sessionId, SessionEvent.State.BACKGROUND));
    }

    public void scheduleSessionForeground(String sessionId) {
        schedule(new SessionEvent(context, sessionId, SessionEvent.State.FOREGROUND));
    }

    private synchronized void schedule(Event event) {
        try {
            event.setPushToDbServiceAndScheduler(serviceInvoker, executor);
            executor.execute(event);
        } catch (RejectedExecutionException e) {
            PeakLog.e(TAG, "Tracker is stopped, event dropped.", e);
        }
    }
}
