package net.renroria;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;

import net.renroria.billing.BillingUtil;
import net.renroria.devicesupport.DeviceSupportProxy;
import net.renroria.devicesupport.DeviceSupportProxyFactory;
import net.renroria.permission.PermissionProxy;
import net.renroria.permission.PermissionProxyFactory;
import net.renroria.speechrecognition.SpeechRecognitionProxy;
import net.renroria.speechrecognition.SpeechRecognitionProxyFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * The start: plays Unity's part (and the device's where a job needs it) against the plug-in, and
 * lets the Unity stand-in print what reaches Unity. Run with: mvn -q test -Dtest=UnityHostExample
 * It asserts nothing; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private int shown;

    @Test
    public void run() throws Exception {
        section("Deep link: the game is launched from a link, then another link arrives");
        ActivityController<PeakUnityActivity> game = Robolectric.buildActivity(PeakUnityActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ginrummy://invite/42"))).setup();
        PeakUnityActivity activity = game.get();
        say("getDeepLinkUrl() = " + activity.getDeepLinkUrl());
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ginrummy://table/7")));
        say("after a later link, getDeepLinkUrl() = " + activity.getDeepLinkUrl());

        section("Permissions: microphone (10), asked once and granted; an unknown code (7)");
        PermissionProxy permissions = PermissionProxyFactory.getPermissionProxy("PermissionAdapter");
        say("checkPermission(10) = " + permissions.checkPermission(10));
        permissions.requestPermission(10);
        say("system request for " + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(10, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        say("checkPermission(10) = " + permissions.checkPermission(10) + ", checkPermission(7) = " + permissions.checkPermission(7));
        permissions.requestPermission(7);
        unity();

        section("Device support: a phone with a microphone and no camera");
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        DeviceSupportProxy devices = DeviceSupportProxyFactory.getDeviceSupportProxy();
        say("microphone " + devices.isDeviceSupport(0) + ", camera " + devices.isDeviceSupport(1)
                + ", speech " + devices.isDeviceSupport(2) + ", 3 " + devices.isDeviceSupport(3));

        section("Speech: the player says \"gin rummy\", then nothing that matches");
        SpeechRecognitionProxy speech = SpeechRecognitionProxyFactory.getSpeechRecognitionProxy("SpeechAdapter", "en-US");
        speech.start();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        shadowOf(recognizer).triggerOnPartialResults(hypotheses("gin"));
        shadowOf(recognizer).triggerOnEndOfSpeech();
        shadowOf(recognizer).triggerOnResults(hypotheses("gin rummy", "gin tummy"));
        speech.start();
        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        speech.stop();
        unity();
    }

    private static Bundle hypotheses(String... texts) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(texts)));
        return bundle;
    }

    /** Lets queued work run, then shows the fields of each new message as Unity unpacks them. */
    private void unity() {
        shadowOf(Looper.getMainLooper()).idle();
        for (; shown < UnityPlayer.messages.size(); shown++) {
            String[] message = UnityPlayer.messages.get(shown);
            if (message[2] != null && message[2].contains("\n")) {
                say("  Unity unpacks " + message[1] + " -> " + Arrays.toString(BillingUtil.decode(message[2])));
            }
        }
    }

    private static void section(String title) {
        System.out.println();
        System.out.println("== " + title);
    }

    private static void say(String text) {
        System.out.println("   " + text);
    }
}
