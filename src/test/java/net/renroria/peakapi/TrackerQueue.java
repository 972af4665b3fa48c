/*
 * Lets tests wait until the tracker's asynchronous work is done, then read the rows it queued in
 * the events table of peakapidb. settle alternates between draining the main looper and pushing an
 * empty task through the tracker's executor, which it reaches by reflection through
 * PeakApiServices' holder. rows opens the database file read-only, and urls filters those rows by
 * path segment. Tests call settle before rows or urls, because reading earlier can miss work still
 * in flight.
 */
package net.renroria.peakapi;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: waits for the tracker's work and reads its queue in peakapidb.
 */
public final class TrackerQueue {
    private TrackerQueue() {
    }

    /** Runs the main looper's posts and then waits for the tracker's worker, until both are idle. */
    public static void settle() throws Exception {
        // Uses a fixed three rounds, because a main-looper post can hand work to the worker and
        // the worker can post back. Chains of hand-offs longer than this are not waited for.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Looked up again each round. When there is no scheduler yet, or its executor is shut
            // down, the round only drains the looper.
            ExecutorService executor = executor();
            if (executor != null && !executor.isShutdown()) {
                // Waiting on an empty task returns once the executor has reached it. The 30-second
                // bound makes a stuck worker fail the test with a timeout instead of hanging it.
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                    }
                }).get(30, TimeUnit.SECONDS);
            }
        }
    }

    /** The queued URLs of one event type (e.g. "ses"), oldest first. */
    public static List<Uri> urls(String eventType) {
        List<Uri> urls = new ArrayList<Uri>();
        for (String[] row : rows()) {
            Uri uri = Uri.parse(row[1]);
            // Any path segment may match. A value whose path is /a/ses/b counts for "ses", but one
            // with ses only in its query does not.
            if (uri.getPathSegments().contains(eventType)) {
                urls.add(uri);
            }
        }
        return urls;
    }

    /** Every row of the events table: {id, value, status, retry}, oldest first. */
    public static List<String[]> rows() {
        List<String[]> rows = new ArrayList<String[]>();
        File file = RuntimeEnvironment.getApplication().getDatabasePath("peakapidb");
        // Checked first because opening a missing file read-only throws. Before the tracker
        // creates the database, the result is just an empty list.
        if (!file.exists()) {
            return rows;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // All four columns are read as strings, so status and retry come back as text such as "2".
        Cursor cursor = db.rawQuery("SELECT id, value, status, retry FROM events ORDER BY id", null);
        while (cursor.moveToNext()) {
            rows.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)});
        }
        cursor.close();
        db.close();
        return rows;
    }

    private static ExecutorService executor() throws Exception {
        // Private fields are read by name, so renaming the holder class, its instance field,
        // simpleScheduler or executor makes settle throw a reflection exception.
        Object services = field(Class.forName("net.renroria.peakapi.PeakApiServices$PeakApiServicesInstanceHolder"), "instance").get(null);
        Object scheduler = field(PeakApiServices.class, "simpleScheduler").get(services);
        return scheduler == null ? null : (ExecutorService) field(scheduler.getClass(), "executor").get(scheduler);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
