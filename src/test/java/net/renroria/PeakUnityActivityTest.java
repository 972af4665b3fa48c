/*
 * Robolectric tests of PeakUnityActivity that cover three things: how it tracks the deep link
 * across new intents, which components the manifest declares, and the permission round trip. In
 * that round trip, the proxy from PermissionProxyFactory asks the system through the activity, and
 * onRequestPermissionsResult reports back to Unity as a NativeCallResult message. Each test first
 * resets the plug-in's static singletons through TestSupport, because one Robolectric sandbox runs
 * many tests and cached instances would otherwise carry over. Results are checked as the decoded
 * fields of the last NativeCallResult message.
 */
package net.renroria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import net.renroria.permission.PermissionProxy;
import net.renroria.permission.PermissionProxyFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PeakUnityActivityTest {
    /**
     * Name every permission test passes to the factory when fetching the proxy.
     */
    private static final String ADAPTER = "PermissionAdapter";

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void deepLinkIsKeptUntilALaterIntentBringsAnotherUri() {
        // setup() takes the activity through create, start and resume with a VIEW intent, so the
        // link is stored and the activity is reachable through Instance() before the first
        // assertion.
        ActivityController<PeakUnityActivity> controller = Robolectric.buildActivity(PeakUnityActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("cardgame://table/1"))).setup();
        PeakUnityActivity activity = controller.get();
        assertSame(activity, PeakUnityActivity.Instance());
        assertEquals("cardgame://table/1", activity.getDeepLinkUrl());

        // newIntent reaches the already running activity; an intent that carries a URI replaces
        // the stored link.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cardgame://table/2")));
        assertEquals("cardgame://table/2", activity.getDeepLinkUrl());
        // An intent without data leaves the last link in place, so the stored URL changes only
        // when a new URI arrives.
        controller.newIntent(new Intent());
        assertEquals("cardgame://table/2", activity.getDeepLinkUrl());
    }

    @Test
    public void manifestLaunchesTheGameAndDeclaresWhatTheCodeStarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // The launcher intent for the package must resolve to PeakUnityActivity.
        Intent launcher = pm.getLaunchIntentForPackage(app.getPackageName());
        assertEquals(PeakUnityActivity.class.getName(), launcher.getComponent().getClassName());
        // getActivityInfo and getServiceInfo throw NameNotFoundException for undeclared
        // components, so the test passes only if all three are in the manifest; the returned info
        // is not needed.
        pm.getActivityInfo(new ComponentName(app, "net.renroria.billing.unity.UnityProxyActivity"), 0);
        pm.getActivityInfo(new ComponentName(app, "net.renroria.guestauthentication.GuestAuthenticationProxyActivity"), 0);
        pm.getServiceInfo(new ComponentName(app, "net.renroria.peakapi.PeakGcmRegistrationService"), 0);
    }

    @Test
    public void grantedRecordAudioReachesUnityAndIsThenGranted() {
        PeakUnityActivity activity = Robolectric.buildActivity(PeakUnityActivity.class).setup().get();
        PermissionProxy proxy = PermissionProxyFactory.getPermissionProxy(ADAPTER);
        // Before any request, code 10 reads 2; after the grant below it must read 0.
        assertEquals(2, proxy.checkPermission(10));

        proxy.requestPermission(10);
        // Robolectric records the system request instead of showing a dialog; code 10 must become
        // RECORD_AUDIO under the same request code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

        // The grant is applied to the application before the callback, so a later check against
        // the system agrees with the reported result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(10, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Unity receives the request code and the outcome as packed fields: "10" and "0" for a
        // grant.
        assertArrayEquals(new String[]{"10", "0"}, TestSupport.lastDecoded("NativeCallResult"));
        assertEquals(0, proxy.checkPermission(10));
    }

    @Test
    public void deniedOrInterruptedRequestIsReportedAsDeniedAndRemembered() {
        PeakUnityActivity activity = Robolectric.buildActivity(PeakUnityActivity.class).setup().get();
        PermissionProxy proxy = PermissionProxyFactory.getPermissionProxy(ADAPTER);
        proxy.requestPermission(10);

        // A denial is sent as "1", and checkPermission then also returns 1.
        activity.onRequestPermissionsResult(10, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertArrayEquals(new String[]{"10", "1"}, TestSupport.lastDecoded("NativeCallResult"));
        assertEquals(1, proxy.checkPermission(10));

        // Empty arrays, as the system passes for an interrupted request, still leave the last
        // result reading "10" and "1".
        activity.onRequestPermissionsResult(10, new String[0], new int[0]);
        assertArrayEquals(new String[]{"10", "1"}, TestSupport.lastDecoded("NativeCallResult"));
    }

    @Test
    public void unknownPermissionCodeIsInvalidWithoutAsking() {
        PeakUnityActivity activity = Robolectric.buildActivity(PeakUnityActivity.class).setup().get();
        PermissionProxy proxy = PermissionProxyFactory.getPermissionProxy(ADAPTER);
        // Code 7 maps to no permission, so the check returns -1.
        assertEquals(-1, proxy.checkPermission(7));

        // No system request is made, and Unity is answered at once with -1 in both fields.
        proxy.requestPermission(7);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertArrayEquals(new String[]{"-1", "-1"}, TestSupport.lastDecoded("NativeCallResult"));

        // Worked count: one message from the request above plus one from this callback gives 2, so
        // the callback still answers Unity for an unknown code.
        activity.onRequestPermissionsResult(7, new String[0], new int[0]);
        assertEquals(2, TestSupport.messages("NativeCallResult").size());
    }
}
