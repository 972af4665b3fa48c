package net.renroria.peakapi.internal.tracker;

import android.content.Context;

import java.util.List;

import net.renroria.peakapi.Peak;
import net.renroria.peakapi.internal.PeakLog;
import net.renroria.peakapi.internal.db.DbOpenHelper;
import net.renroria.peakapi.internal.db.Task;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the queued tasks: each one's URL is requested with GET; a sent task is removed, and one
 * that was not keeps its row with the reason recorded, to be tried again on a later run.
 */
public class ServiceInvoker implements Runnable {
    private static final String TAG = "Peak-ServiceInvoker";
    private static final int BATCH_SIZE = 20;
    private final Context context;

    public ServiceInvoker(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        DbOpenHelper db = DbOpenHelper.getInstance(context);
        db.removeOldTasks();
        List<Task> tasks = db.getTasks(BATCH_SIZE);
        if (tasks == null) {
            return;
        }
        for (Task task : tasks) {
            Request request = new Request.Builder().url(task.getValue()).get().build();
            try (Response response = Peak.getHttpClient().newCall(request).execute()) {
                if (response.isSuccessful()) {
                    db.removeTask(task.getId());
                } else {
                    db.logSendError(task.getId(), "HTTP " + response.code());
                }
            } catch (Exception e) {
                PeakLog.e(TAG, "Can not send task " + task.getId(), e);
                db.logSendError(task.getId(), e.toString());
            }
        }
    }
}
