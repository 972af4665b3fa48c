/*
 * Robolectric tests of the analytics proxy from PeakAnalyticsFactory. Each test resets the
 * plug-in's singletons, builds a PeakUnityActivity and writes ANDROID_ID "android-1". It then
 * drives the tracker and reads what it queued through TrackerQueue, reads what Kontagent logged
 * through ShadowLog, and reads what reached Unity through TestSupport. Tracker requests are
 * checked as URLs whose data parameter holds Base64-encoded JSON, which data() unpacks; the ses
 * requests carry a state parameter, and the tests check its sequence across start, pause, resume
 * and an activity switch.
 */
package net.renroria.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import com.kontagent.Kontagent;

import java.util.List;

import net.renroria.PeakUnityActivity;
import net.renroria.TestSupport;
import net.renroria.peakapi.Peak;
import net.renroria.peakapi.PeakGcmRegistrationService;
import net.renroria.peakapi.TrackerQueue;
import net.renroria.peakapi.utils.PeakUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PeakAnalyticsTest {
    private PeakUnityActivity activity;
    private PeakAnalytics analytics;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        activity = Robolectric.buildActivity(PeakUnityActivity.class).setup().get();
        // Written before the proxy exists, so device_id in event data and getDeviceId() read
        // "android-1".
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        analytics = PeakAnalyticsFactory.getAnalyticsInstance("AnalyticsProxy");
    }

    @Test
    public void peakApiQueuesTheSessionAndEventsAsTrackerUrls() throws Exception {
        analytics.startPeakAPI("key-1", "test");
        TrackerQueue.settle();
        // Session start goes to the test host, with the API key as the third path segment and
        // state 1.
        Uri start = TrackerQueue.urls("ses").get(0);
        assertEquals("test-server.tracker.example", start.getHost());
        assertEquals("key-1", start.getPathSegments().get(2));
        assertEquals("1", start.getQueryParameter("state"));
        assertEquals(1, TrackerQueue.urls("apa").size());
        // the tracker's host does not resolve here: the task stays, FAILED, with the reason
        String[] row = TrackerQueue.rows().get(0);
        // Status "2" for a task whose host failed to resolve; the reason is appended to the URL as
        // _debug.
        assertEquals("2", row[2]);
        assertTrue(Uri.parse(row[1]).getQueryParameter("_debug").contains("UnknownHost"));

        analytics.sendEvent("match_end", "won", "120", "t1", "t2", "t3", "{\"score\":\"120\"}");
        analytics.sendDeviceInfo("{\"screen\":\"small\"}");
        TrackerQueue.settle();
        Uri event = TrackerQueue.urls("evt").get(0);
        assertEquals("match_end", event.getQueryParameter("n"));
        // Worked mapping for sendEvent("match_end", "won", "120", "t1", "t2", "t3", json):
        // n=match_end, l=won, v=120, st1..st3=t1..t3.
        assertEquals("t1|t2|t3|won|120", event.getQueryParameter("st1") + "|" + event.getQueryParameter("st2") + "|"
                + event.getQueryParameter("st3") + "|" + event.getQueryParameter("l") + "|" + event.getQueryParameter("v"));
        // An event carries the session_id of the session start before it.
        assertEquals(start.getQueryParameter("session_id"), event.getQueryParameter("session_id"));
        // The event's data holds the caller's JSON plus device_id and a non-empty aid.
        JSONObject data = data(event);
        assertEquals("120", data.getString("score"));
        assertEquals("android-1", data.getString("device_id"));
        assertFalse(data.getString("aid").isEmpty());
        JSONObject device = data(TrackerQueue.urls("cpu").get(0));
        assertEquals("small", device.getString("screen"));
        // A caller's sendDeviceInfo is marked "manual"; push registration below marks its cpu
        // request "sdk".
        assertEquals("manual", device.getString("dev_sent_by"));
        assertEquals("9.7.28", device.getString("dev_game_v_name"));

        // One pause queues two session requests, state 2 and then state 4, and the second one
        // carries session_time.
        analytics.onPause();
        TrackerQueue.settle();
        List<Uri> sessions = TrackerQueue.urls("ses");
        assertEquals("2", sessions.get(1).getQueryParameter("state"));
        assertEquals("4", sessions.get(2).getQueryParameter("state"));
        assertNotNull(sessions.get(2).getQueryParameter("session_time"));

        analytics.onResume();
        TrackerQueue.settle();
        // Resuming queues state 3 but does not send a second apa request.
        assertEquals("3", TrackerQueue.urls("ses").get(3).getQueryParameter("state"));
        assertEquals(1, TrackerQueue.urls("apa").size());

        analytics.stop();
        int queued = TrackerQueue.rows().size();
        analytics.sendEvent("after_stop", null, null, null, null, null, null);
        TrackerQueue.settle();
        // After stop, events are dropped: the row count stays the same.
        assertEquals(queued, TrackerQueue.rows().size());
    }

    @Test
    public void anActivityLeftBehindNeitherEndsTheSessionNorStopsTheTracker() throws Exception {
        analytics.startPeakAPI("key-1", "test");
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        // Replays the lifecycle of switching to another activity; the last session state must be 3
        // and the later event must still be queued.
        Peak.onActivityPaused(activity);
        Peak.onActivityStarted(next);
        Peak.onActivityResumed(next);
        Peak.onActivityStopped(activity);
        Peak.onActivityDestroyed(activity);
        analytics.sendEvent("after_switch", null, null, null, null, null, null);
        TrackerQueue.settle();
        List<Uri> sessions = TrackerQueue.urls("ses");
        assertEquals("3", sessions.get(sessions.size() - 1).getQueryParameter("state"));
        assertEquals(1, TrackerQueue.urls("evt").size());
    }

    @Test
    public void emptyApiKeyStartsNothing() throws Exception {
        analytics.startPeakAPI("", "test");
        TrackerQueue.settle();
        // An empty key leaves Peak without a context and queues nothing.
        assertEquals(null, Peak.getContext());
        assertTrue(TrackerQueue.rows().isEmpty());
    }

    @Test
    public void kontagentGetsEventsAndDeviceInfoAndItsSenderIdLasts() throws Exception {
        // Empty before any start; after PeakAPI starts it holds the tracker's id, and after
        // Kontagent starts it holds Kontagent's different sender id.
        assertEquals("", analytics.getAnalyticsUserId());
        analytics.startPeakAPI("key-1", "production");
        String peakSender = analytics.getAnalyticsUserId();
        assertFalse(peakSender.isEmpty());

        analytics.startKontagent("kt-key", "test");
        String sender = analytics.getAnalyticsUserId();
        assertEquals(Kontagent.getSenderId(), sender);
        assertFalse(sender.equals(peakSender));
        analytics.sendEvent("match_end", "won", null, null, null, null, null);
        // Device info that is not JSON must not stop the earlier event from appearing in the
        // Kontagent log.
        analytics.sendDeviceInfo("not json");
        String log = kontagentLog();
        assertTrue(log, log.contains("customEvent match_end"));
        assertTrue(log, log.contains("l=won"));
        assertTrue(log, log.contains("v_maj=1953"));
        assertTrue(log, log.contains("\"device_id\":\"android-1\""));
        assertTrue(log, log.contains("\"aid\":\""));

        analytics.stop();
        // reset clears Kontagent's static sessionId and senderId, yet a new session gets the same
        // sender id, so it lasts beyond those fields.
        TestSupport.reset();
        Kontagent.startSession("kt-key", activity, "test");
        assertEquals(sender, Kontagent.getSenderId());
    }

    @Test
    public void advertisingIdReachesTheProxyObjectExceptFromAmazon() throws Exception {
        String id = analytics.getAdvertisingId();
        assertFalse(id.isEmpty());
        analytics.getAdvertisingIdAsync(PeakDeviceInfo.GOOGLE_PLAY);
        TestSupport.awaitMessage("NativeCallAdvertisingIdReceived");
        // The asynchronous id equals the synchronous one and is sent to the object named when the
        // proxy was fetched.
        assertEquals(id, TestSupport.messages("NativeCallAdvertisingIdReceived").get(0));
        assertEquals("AnalyticsProxy", com.unity3d.player.UnityPlayer.messages.get(0)[0]);
        assertEquals("android-1", analytics.getDeviceId());

        PeakAnalytics amazon = PeakAnalyticsFactory.getAnalyticsInstance("AmazonProxy");
        amazon.getAdvertisingIdAsync(PeakDeviceInfo.AMAZON);
        long end = System.currentTimeMillis() + 20000;
        // The Amazon request is polled for up to 20 s until its id reads empty; after idling, the
        // count is still 1, so no second message reached Unity.
        while (!"".equals(amazon.getAdvertisingId()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals("", amazon.getAdvertisingId());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, TestSupport.messages("NativeCallAdvertisingIdReceived").size());
    }

    @Test
    public void pushRegistrationSavesTheTokenAndSendsIt() throws Exception {
        analytics.startPeakAPI("key-1", "test");
        Peak.registerToGcm("sender-7");
        // The sender id is saved to preferences before the registration service starts.
        assertEquals("sender-7", PeakUtils.getString("gcm.sender.id", null));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PeakGcmRegistrationService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the started service; handleIntent runs its work here, on this
        // thread.
        Robolectric.buildIntentService(PeakGcmRegistrationService.class, started).create().handleIntent();
        TrackerQueue.settle();

        String token = PeakUtils.getString("registration_id", null);
        // The saved token ends with ":sender-7" and is sent unchanged as push_token on the cpu
        // request.
        assertTrue(token, token.endsWith(":sender-7"));
        Uri cpu = TrackerQueue.urls("cpu").get(0);
        assertEquals(token, cpu.getQueryParameter("push_token"));
        assertEquals("sdk", data(cpu).getString("dev_sent_by"));
    }

    private static JSONObject data(Uri url) throws Exception {
        // Unpacks the data parameter: Base64 with DEFAULT flags, read as UTF-8 JSON.
        return new JSONObject(new String(Base64.decode(url.getQueryParameter("data"), Base64.DEFAULT), "UTF-8"));
    }

    private static String kontagentLog() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Kontagent")) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }
}
