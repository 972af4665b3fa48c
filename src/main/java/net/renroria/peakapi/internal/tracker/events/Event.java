/*
 * Base for tracking events run on an executor. run calls the subclass's performEventAction, which
 * turns parameters into a URL stored in the database, and then hands the ServiceInvoker to the
 * executor so the stored URL is sent at once. setPushToDbServiceAndScheduler must be called before
 * run; otherwise the executor is null, and the resulting exception is logged only after the event
 * has been stored. The shared helpers add the timestamp, sender id, SDK version and device id, and
 * Base64-encode "data".
 */
package net.renroria.peakapi.internal.tracker.events;

import android.content.Context;
import android.util.Base64;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import net.renroria.peakapi.Peak;
import net.renroria.peakapi.internal.PeakLog;
import net.renroria.peakapi.internal.tracker.ServiceInvoker;
import net.renroria.peakapi.utils.IdHelper;
import net.renroria.peakapi.utils.PeakUtils;

public abstract class Event implements Runnable {
    protected static final String TAG = "Peak-Event";
    static final String KEY_TIMESTAMP = "ts";
    private static final String KEY_SENDER_ID = "s";
    static final String KEY_SESSION_ID = "session_id";
    static final String KEY_SDK_VERSION = "sdk_v";

    public static final String KEY_DATA = "data";

    private ServiceInvoker serviceInvoker;
    private ExecutorService serviceInvokerScheduledExecutor;
    protected final Context context;

    Event(Context context) {
        this.context = context;
    }

    protected abstract void performEventAction();

    /**
     * The timestamp is in whole seconds, so 1700000000123 ms becomes "1700000000". It is set only
     * when "ts" is absent, so a value the caller gave is kept.
     */
    void enrichEpoch(Map<String, String> params) {
        if (params.get(KEY_TIMESTAMP) == null) {
            params.put(KEY_TIMESTAMP, String.valueOf(System.currentTimeMillis() / 1000));
        }
    }

    void enrichParams(Map<String, String> params) {

        try {
            // A sender id the caller already set is kept, and it is looked up only when the value
            // is empty.
            if (PeakUtils.isEmpty(params.get(KEY_SENDER_ID))) {
                params.put(KEY_SENDER_ID, Peak.getSenderId());
            }
        } catch (Exception e) {
            PeakLog.e(TAG, "Cannot enrich with senderId", e);
            return; // We want to ignore other parameters in case senderId is not OK.
        }

        try {
            // sdk_v and device_id are always overwritten. A failure here is silently skipped, and
            // whatever was set before it stays.
            params.put(KEY_SDK_VERSION, Peak.VERSION_NAME);
            params.put(DeviceInformationEvent.KEY_DEVICE_ID, IdHelper.getAndroidId());
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * The text is encoded with the platform default charset, and NO_WRAP keeps the result on one
     * line. Null or empty data is left as is. Each map should pass through here once, since a
     * second call would encode it again.
     */
    void encodeData(Map<String, String> params) {
        try {
            String data = params.get(KEY_DATA);
            if (PeakUtils.isNotEmpty(data)) {
                params.put(KEY_DATA, Base64.encodeToString(data.getBytes(), Base64.NO_WRAP));
            }
        } catch (Exception e) {
            PeakLog.e(TAG, "Cannot encode data", e);
        }
    }

    public void run() {
        try {
            performEventAction();// Make event (in fact a URL) and push it to DB.
            PeakLog.d(TAG, "Forcing execution of serviceInvoker now!");
            serviceInvokerScheduledExecutor.execute(serviceInvoker); // Force pull of URL from DB and sending of it.
        } catch (RejectedExecutionException e) {
            PeakLog.e(TAG, "Queue is at maximum capacity, request ignored.");
        } catch (Exception e) {
            PeakLog.e(TAG, "Unknown exception raised:", e);
        }
    }

    /**
     * Both values must be set before run, since run submits serviceInvoker to this executor.
     */
    public void setPushToDbServiceAndScheduler(ServiceInvoker serviceInvoker, ExecutorService executor) {
        this.serviceInvoker = serviceInvoker;
        serviceInvokerScheduledExecutor = executor;
    }
}
