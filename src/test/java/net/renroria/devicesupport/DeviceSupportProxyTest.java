/*
 * Sets the package manager's system features and resolvable services, then checks the device
 * support proxy's answer for each Functionality. Microphone and camera follow the system features.
 * Speech recognition follows whether a service resolves for the recognition service intent.
 */
package net.renroria.devicesupport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.speech.RecognitionService;

import net.renroria.PeakUnityActivity;
import net.renroria.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceSupportProxyTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void answersEachFeatureFromTheDevice() {
        PeakUnityActivity activity = Robolectric.buildActivity(PeakUnityActivity.class).setup().get();
        // The proxy is fetched once, and the later feature changes still show in its answers, so
        // it reads the device state on each call.
        DeviceSupportProxy proxy = DeviceSupportProxyFactory.getDeviceSupportProxy();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        assertTrue(proxy.isDeviceSupport(Functionality.MICROPHONE));
        assertFalse(proxy.isDeviceSupport(Functionality.CAMERA));
        // No recognizer is registered yet, so speech recognition answers false.
        assertFalse(proxy.isDeviceSupport(Functionality.SPEECH_RECOGNITION));

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, false);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.example.speech";
        recognizer.serviceInfo.name = "com.example.speech.Recognizer";
        // Registering one service for the recognition intent is enough to turn speech recognition
        // true.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
        assertFalse(proxy.isDeviceSupport(Functionality.MICROPHONE));
        assertTrue(proxy.isDeviceSupport(Functionality.CAMERA));
        assertTrue(proxy.isDeviceSupport(Functionality.SPEECH_RECOGNITION));
        // The check also takes a raw int, and 3 answers false here.
        assertFalse(proxy.isDeviceSupport(3));
    }
}
