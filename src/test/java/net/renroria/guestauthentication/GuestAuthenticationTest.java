/*
 * Tests guest login for Google and Amazon through GuestAuthenticationProxy, and tests GpgsLogin
 * directly. A proxy login starts GuestAuthenticationProxyActivity, which login() builds from the
 * next started intent. That activity runs the platform sign-in and reports a JSON message with uid
 * and error, read through TestSupport. Google sign-in is answered on request code 9001. Amazon
 * logins wait SERVICE_CONNECT_MILLIS on the main looper for the games client, and a login made
 * while another is pending is refused.
 */
package net.renroria.guestauthentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesStatus;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.renroria.PeakUnityActivity;
import net.renroria.TestSupport;
import net.renroria.guestauthentication.gpgs.login.GpgsLogin;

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

    /**
     * Called again partway through a test, this builds a fresh game activity and fetches the proxy
     * again.
     */
    private void startGame() {
        Robolectric.buildActivity(PeakUnityActivity.class).setup();
        proxy = GuestAuthenticationProxyFactory.getGuestAuthenticationProxy("AuthAdapter");
    }

    private ActivityController<GuestAuthenticationProxyActivity> login(String platform) {
        proxy.login(platform, false);
        // The proxy starts the activity through the application, so the test takes that intent and
        // builds the activity itself.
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
        // RESULT_OK with an account extra gives that player id as uid and an empty error. idle()
        // lets the message post.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, "g-player-1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("{\"uid\":\"g-player-1\", \"error\":\"\"}"), TestSupport.messages("NativeCallLoginResult"));
        // Answering also finishes the activity.
        assertTrue(activity.isFinishing());

        GuestAuthenticationProxyActivity second = login("google").get();
        signIn = shadowOf(second).getNextStartedActivityForResult();
        // A cancel with no data becomes Sign in failed.
        shadowOf(second).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"uid\":\"\", \"error\":\"Sign in failed.\"}", last());
    }

    @Test
    public void aGoogleLoginRefusedWhilePendingLeavesTheFirstAndAFailedOneLetsTheNextIn() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GpgsLogin gpgsLogin = new GpgsLogin();
        // Uses a plain host activity and no proxy. The second login is refused at once, and only
        // the first one's sign-in intent is started.
        gpgsLogin.initialize(host, null);
        final List<String> answers = new ArrayList<String>();
        gpgsLogin.login(recorder("first", answers));
        gpgsLogin.login(recorder("second", answers));
        assertEquals(Arrays.asList("second: There is an active login request."), answers);
        assertEquals(9001, shadowOf(host).getNextStartedActivityForResult().requestCode);
        assertEquals(null, shadowOf(host).getNextStartedActivityForResult());

        // The cancel answers first with Sign in failed and clears the pending login, so third is
        // accepted and gets the player id.
        gpgsLogin.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        gpgsLogin.login(recorder("third", answers));
        gpgsLogin.onActivityResult(9001, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, "g-player-2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("second: There is an active login request.", "first: Sign in failed.", "third: g-player-2"), answers);
    }

    private static GpgsLoginInterface.LoginCallback recorder(final String name, final List<String> answers) {
        return new GpgsLoginInterface.LoginCallback() {
            @Override
            public void onSuccess(String playerId) {
                answers.add(name + ": " + playerId);
            }

            @Override
            public void onError(ErrorType errorType, String errorMessage) {
                answers.add(name + ": " + errorMessage);
            }
        };
    }

    @Test
    public void activityDestroyedBeforeAnyAnswerReportsIt() {
        startGame();
        // Destroying the proxy activity before any result sends one failure with its own message.
        login("google").destroy();
        assertEquals(Arrays.asList("{\"uid\":\"\", \"error\":\"Destroyed before OnActivityResult called.\"}"),
                TestSupport.messages("NativeCallLoginResult"));
    }

    @Test
    public void amazonLoginIsServedOnceGameCircleIsReadyAndOneAtATime() {
        ShadowBuild.setManufacturer("Amazon");
        startGame();
        login("amazon");
        // This second login, made before the client connects, is refused at once while the first
        // keeps waiting.
        login("amazon");
        assertEquals(Arrays.asList("{\"uid\":\"\", \"error\":\"There is an active login request.\"}"),
                TestSupport.messages("NativeCallLoginResult"));

        // After the connect delay, the first login is answered with an amzn1.player id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AmazonGamesClient.SERVICE_CONNECT_MILLIS));
        String first = last();
        assertTrue(first, first.matches("\\{\"uid\":\"amzn1\\.player\\.[-0-9a-f]+\", \"error\":\"\"\\}"));

        // A login after the client is connected is answered right away with the same uid, making
        // three messages in all.
        login("amazon");
        assertEquals(first, last());
        assertEquals(3, TestSupport.messages("NativeCallLoginResult").size());
    }

    @Test
    public void amazonLoginBeforeTheFirstResumeOrWithNoServiceIsStillAnswered() {
        ShadowBuild.setManufacturer("Amazon");
        // The game is only created, not resumed, so this login comes before the first resume. It
        // is still answered once the game resumes and the client connects.
        ActivityController<PeakUnityActivity> game = Robolectric.buildActivity(PeakUnityActivity.class).create();
        proxy = GuestAuthenticationProxyFactory.getGuestAuthenticationProxy("AuthAdapter");
        login("amazon");
        game.start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AmazonGamesClient.SERVICE_CONNECT_MILLIS));
        assertTrue(last(), last().matches("\\{\"uid\":\"amzn1\\.player\\.[-0-9a-f]+\", \"error\":\"\"\\}"));

        // With the client set to not ready, the login waiting for the connect and the one after it
        // both fail with Sign in failed. subList skips the earlier success.
        AmazonGamesClient.notReady = AmazonGamesStatus.SERVICE_NOT_READY;
        startGame();
        login("amazon");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AmazonGamesClient.SERVICE_CONNECT_MILLIS));
        login("amazon");
        List<String> results = TestSupport.messages("NativeCallLoginResult");
        assertEquals(Arrays.asList("{\"uid\":\"\", \"error\":\"Sign in failed.\"}", "{\"uid\":\"\", \"error\":\"Sign in failed.\"}"),
                results.subList(1, results.size()));
    }

    private static String last() {
        // Throws if no login result has been sent yet.
        List<String> results = TestSupport.messages("NativeCallLoginResult");
        return results.get(results.size() - 1);
    }
}
