package net.renroria.peakapi;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import net.renroria.peakapi.internal.PeakLog;
import net.renroria.peakapi.internal.tracker.SimpleScheduler;

/**
 * Offers API for internal scheduling and emiting events. Work is posted to the main thread.
 */
public class PeakApiServices {
    private static final String TAG = "Peak-PeakApiServices";
    private volatile SimpleScheduler simpleScheduler;
    /**
     * Handler that references the application main looper. It enables to execute any callables
     * on the main thread.
     */
    private Handler internalHandler;

    /**
     * Constructor for singleton implementation.
     */
    private PeakApiServices() {
        // empty
    }

    /**
     * Starts the tracker service.
     *
     * @param context The Application or Activity Context. Can not be {@code null}
     */
    static void startTracker(Context context) {
        // Failures are logged, never thrown, so callers cannot tell whether the tracker started.
        try {
            long timeStarted = System.currentTimeMillis();
            setContext(context);
            getInstance().simpleScheduler.start();
            PeakLog.d(TAG, String.format("Tracker init took %d ms from UI thread.", System.currentTimeMillis() - timeStarted));
        } catch (Exception e) {
            PeakLog.e(TAG, "Can not start tracker:", e);
        }
    }

    /**
     * Creates each object once. Later calls keep the first handler and scheduler and ignore the
     * new context.
     */
    static void setContext(Context context) {
        if (getInstance().internalHandler == null) {
            // The main looper means every schedule call below runs on the main thread, in posting
            // order.
            getInstance().internalHandler = new Handler(context.getMainLooper());
        }

        if (getInstance().simpleScheduler == null) {
            getInstance().simpleScheduler = new SimpleScheduler(context);
        }
    }

    /**
     * Does nothing before setContext has created the scheduler.
     */
    static void notifyEnd() {
        if (getInstance().simpleScheduler != null) {
            getInstance().simpleScheduler.notifyEnd();
        }
    }

    /**
     * Stops the tracker service.
     */
    static void stopTracker() {
        try {
            long timeStarted = System.currentTimeMillis();
            if (getInstance().simpleScheduler != null) {
                getInstance().simpleScheduler.stopScheduler();
            }
            PeakLog.d(TAG, String.format("Tracker stop took %d ms from UI thread.", System.currentTimeMillis() - timeStarted));
        } catch (Exception e) {
            PeakLog.e(TAG, "Can not stop tracker", e);
        }
    }

    /**
     * Allows application to emit a custom event. It can optionally be supplied with some parameters.
     *
     * @param name   Event name.
     * @param params Custom parameters map.
     */
    static void scheduleCustomEvent(String name, Map<String, String> params) {
        getInstance().scheduleCustomEventInternal(name, params);
    }

    /**
     * Allows application to emit device information event.
     *
     * @param cpuParameters Custom parameter map provided by application.
     */
    public static void scheduleDeviceInformation(Map<String, String> cpuParameters) {
        getInstance().scheduleDeviceInformationInternal(cpuParameters);
    }

    static void scheduleApaMessage() {
        getInstance().scheduleApaMessageInternal();
    }

    public static void scheduleSessionStart(String sessionId) {
        getInstance().scheduleSessionStartInternal(sessionId);
    }

    static void scheduleSessionBackground(String sessionId) {
        getInstance().scheduleSessionBackgroundInternal(sessionId);
    }

    public static void scheduleSessionForeground(String sessionId) {
        getInstance().scheduleSessionForegroundInternal(sessionId);
    }

    private void scheduleCustomEventInternal(final String eventName, final Map<String, String> params) {
        // Throws NullPointerException if setContext never ran. The params map is read when the
        // post runs, not when it is queued.
        internalHandler.post(new Runnable() {
            @Override
            public void run() {
                simpleScheduler.scheduleCustomMessage(eventName, params);
            }
        });
    }

    /**
     * Same posting rule as custom events. The payload is handed over when the main thread runs it.
     */
    private void scheduleDeviceInformationInternal(final Map<String, String> params) {
        internalHandler.post(new Runnable() {
            @Override
            public void run() {
                simpleScheduler.scheduleDeviceInformation(params);
            }
        });
    }

    private void scheduleApaMessageInternal() {
        internalHandler.post(new Runnable() {
            @Override
            public void run() {
                simpleScheduler.scheduleApaMessage();
            }
        });
    }

    private void scheduleSessionStartInternal(final String sessionId) {
        internalHandler.post(new Runnable() {
            @Override
            public void run() {
                simpleScheduler.scheduleSessionStart(sessionId);
            }
        });
    }

    private void scheduleSessionBackgroundInternal(final String sessionId) {
        internalHandler.post(new Runnable() {
            @Override
            public void run() {
                simpleScheduler.scheduleSessionBackground(sessionId);
            }
        });
    }

    private void scheduleSessionForegroundInternal(final String sessionId) {
        internalHandler.post(new Runnable() {
            @Override
            public void run() {
                simpleScheduler.scheduleSessionForeground(sessionId);
            }
        });
    }

    /**
     * Session ID of the current tracker.
     */
    static String getSessionId() {
        // Throws NullPointerException before setContext has created the scheduler.
        return getInstance().simpleScheduler.getSessionId();
    }

    /**
     * The holder class creates the single instance on first access.
     */
    private synchronized static PeakApiServices getInstance() {
        return PeakApiServicesInstanceHolder.instance;
    }

    private static class PeakApiServicesInstanceHolder {
        private static PeakApiServices instance = new PeakApiServices();
    }
}
