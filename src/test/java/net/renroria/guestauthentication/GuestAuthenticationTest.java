package net.renroria.guestauthentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.amazon.ags.api.AmazonGamesClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import net.renroria.PeakUnityActivity;
import net.renroria.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class GuestAuthenticationTest {
    private GuestAuthenticationProxy proxy;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private void startGame() {
        Robolectric.buildActivity(PeakUnityActivity.class).setup();
        proxy = GuestAuthenticationProxyFactory.getGuestAuthenticationProxy("AuthAdapter");
    }

    private ActivityController<GuestAuthenticationProxyActivity> login(String platform) {
        proxy.login(platform, false);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(GuestAuthenticationProxyActivity.class, intent).setup();
    }

    @Test
    public void googleSignInGivesThePlayerIdAndACancelFails() throws Exception {
        startGame();
        GuestAuthenticationProxyActivity activity = login("google").get();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, signIn.requestCode);
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.intent.getAction());
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, "g-player-1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("{\"uid\":\"g-player-1\", \"error\":\"\"}"), TestSupport.messages("NativeCallLoginResult"));
        assertTrue(activity.isFinishing());

        GuestAuthenticationProxyActivity second = login("google").get();
        signIn = shadowOf(second).getNextStartedActivityForResult();
        shadowOf(second).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"uid\":\"\", \"error\":\"Sign in failed.\"}", last());
    }

    @Test
    public void activityDestroyedBeforeAnyAnswerReportsIt() {
        startGame();
        login("google").destroy();
        assertEquals(Arrays.asList("{\"uid\":\"\", \"error\":\"Destroyed before OnActivityResult called.\"}"),
                TestSupport.messages("NativeCallLoginResult"));
    }

    @Test
    public void amazonLoginIsServedOnceGameCircleIsReadyAndOneAtATime() {
        ShadowBuild.setManufacturer("Amazon");
        startGame();
        login("amazon");
        login("amazon");
        assertEquals(Arrays.asList("{\"uid\":\"\", \"error\":\"There is an active login request.\"}"),
                TestSupport.messages("NativeCallLoginResult"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AmazonGamesClient.SERVICE_CONNECT_MILLIS));
        String first = last();
        assertTrue(first, first.matches("\\{\"uid\":\"amzn1\\.player\\.[-0-9a-f]+\", \"error\":\"\"\\}"));

        login("amazon");
        assertEquals(first, last());
        assertEquals(3, TestSupport.messages("NativeCallLoginResult").size());
    }

    private static String last() {
        List<String> results = TestSupport.messages("NativeCallLoginResult");
        return results.get(results.size() - 1);
    }
}
