/*
 * Tests how the tracker sends queued URLs, against a local MockWebServer that answers 200 for
 * paths starting with /ok and 500 for all others. setUp resets state, initializes Peak and settles
 * before any test touches the DbOpenHelper queue. The tests cover one direct ServiceInvoker run,
 * rows left in progress when Peak starts again, status updates racing on two threads, and the cap
 * on failure reasons that UrlBuilder appends as _debug parameters.
 */
package net.renroria.peakapi.internal.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import java.net.InetAddress;
import java.util.List;

import net.renroria.TestSupport;
import net.renroria.peakapi.Peak;
import net.renroria.peakapi.TrackerQueue;
import net.renroria.peakapi.internal.db.DbOpenHelper;
import net.renroria.peakapi.internal.db.EventStatus;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServiceInvokerTest {
    private final MockWebServer server = new MockWebServer();
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(request.getPath().startsWith("/ok") ? 200 : 500);
            }
        });
        // Port 0 lets the system pick a free port, and server.url builds URLs that carry it.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        Peak.init(app, "key-1", Peak.Environment.TEST);
        // Settling here finishes the work started by init before a test adds its own rows.
        TrackerQueue.settle();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void sentTaskIsRemovedAndRefusedOneKeepsItsReason() throws Exception {
        DbOpenHelper db = DbOpenHelper.getInstance(app);
        long sent = db.createTask("url", server.url("/ok?n=1").toString());
        long refused = db.createTask("url", server.url("/refused?n=2").toString());

        // Runs on the test thread, so the rows can be read straight afterwards without settle.
        new ServiceInvoker(app).run();

        String[] refusedRow = null;
        for (String[] row : TrackerQueue.rows()) {
            assertTrue(Long.parseLong(row[0]) != sent);
            if (Long.parseLong(row[0]) == refused) {
                refusedRow = row;
            }
        }
        assertEquals("2", refusedRow[2]);
        assertEquals("1", refusedRow[3]);
        // The failure reason is written into the stored URL itself, as a _debug query parameter.
        assertEquals("HTTP 500", Uri.parse(refusedRow[1]).getQueryParameter("_debug"));
        // Each of the two rows must be requested exactly once.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void taskLeftInProgressIsSentAgainOnTheNextStart() throws Exception {
        DbOpenHelper db = DbOpenHelper.getInstance(app);
        db.createTask("url", server.url("/ok?n=3").toString());
        db.getTasks(100); // a run that died while sending: every row is INPROGRESS
        // Clears in-memory state, much as a process restart would, while the database file keeps
        // the in-progress row.
        TestSupport.reset();

        Peak.init(app, "key-1", Peak.Environment.TEST);
        TrackerQueue.settle();
        // If the /ok row was sent and removed, the loop sees no rows and passes. It fails only on
        // a leftover /ok row or a row with a status other than 2.
        for (String[] row : TrackerQueue.rows()) {
            assertTrue(!row[1].contains("/ok"));
            assertEquals("2", row[2]);
        }
    }

    @Test
    public void statusUpdatesOnAnotherThreadLeaveTheQueueWorking() throws Exception {
        final DbOpenHelper db = DbOpenHelper.getInstance(app);
        for (int i = 0; i < 20; i++) {
            db.createTask("url", "https://h/api?n=" + i);
        }
        Peak.enableDebug();
        // This thread flips in-progress rows back to created while the test thread keeps claiming
        // them with getTasks, so both work on the same rows at once.
        Thread restarts = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 100; i++) {
                    db.updateEvents(EventStatus.INPROGRESS.asInt(), EventStatus.CREATED.asInt());
                }
            }
        });
        restarts.start();
        for (int i = 0; i < 100; i++) {
            db.getTasks(100);
        }
        restarts.join();
        // The test passes only if the helper logged no ERROR. Each message is used as the
        // assertion text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Peak-DbOpenHelper")) {
            assertTrue(item.msg, item.type != android.util.Log.ERROR);
        }
    }

    @Test
    public void failureReasonsAreCappedOnLongUrls() {
        // Builds 250 'x' characters by replacing the NUL characters of a fresh char array.
        String reason = new String(new char[250]).replace('\0', 'x');
        String url = UrlBuilder.addFailureReasonToUrlInternal(1000, 5, "https://h/api?a=1", reason);
        assertEquals(199, Uri.parse(url).getQueryParameter("_debug").length());

        String longUrl = "https://h/api?a=1&_debug=r1&_debug=r2&_debug=r3&_debug=r4&_debug=r5";
        List<String> reasons = Uri.parse(UrlBuilder.addFailureReasonToUrlInternal(20, 5, longUrl, "r6")).getQueryParameters("_debug");
        // The result is about 77 characters, over the first argument of 20. The oldest reason, r1,
        // is dropped, leaving the five newest.
        assertEquals(java.util.Arrays.asList("r2", "r3", "r4", "r5", "r6"), reasons);
        // With 1000, the same URL stays under the limit and all six reasons are kept.
        assertEquals(6, Uri.parse(UrlBuilder.addFailureReasonToUrlInternal(1000, 5, longUrl, "r6")).getQueryParameters("_debug").size());
    }
}
