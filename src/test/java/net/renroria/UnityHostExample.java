/*
 * Drives the plug-in as the Unity host would, one section after another in a single test method,
 * and prints what each call returns and what reaches Unity. The sections cover deep links,
 * permissions, device support, speech, analytics with push registration, Google Play billing,
 * guest sign-in, notifications and Amazon billing. The activity built in the first section is
 * reused by later ones, and state set by one section (granted permissions, the registered proxies,
 * Unity's recorded messages) stays in place for the rest. unity() shows each newly recorded
 * UnityPlayer message once, using the shown cursor, after running queued main-looper work; section
 * and say only format console output.
 */
package net.renroria;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.SpeechRecognizer;

import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.appstore.AmazonAppstoreStandIn;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.List;

import java.util.ArrayList;
import java.util.Arrays;

import net.renroria.analytics.PeakAnalytics;
import net.renroria.analytics.PeakAnalyticsFactory;
import net.renroria.billing.BillingError;
import net.renroria.billing.BillingProxy;
import net.renroria.billing.BillingProxyFactory;
import net.renroria.billing.BillingUtil;
import net.renroria.billing.PeakBillingInterface;
import net.renroria.billing.PlayStore;
import net.renroria.billing.Product;
import net.renroria.billing.amazon.AmazonBilling;
import net.renroria.billing.unity.UnityProxyActivity;
import net.renroria.guestauthentication.GuestAuthenticationProxy;
import net.renroria.guestauthentication.GuestAuthenticationProxyActivity;
import net.renroria.guestauthentication.GuestAuthenticationProxyFactory;
import net.renroria.notification.NotificationProxy;
import net.renroria.notification.NotificationProxyFactory;
import net.renroria.devicesupport.DeviceSupportProxy;
import net.renroria.devicesupport.DeviceSupportProxyFactory;
import net.renroria.peakapi.Peak;
import net.renroria.peakapi.PeakGcmRegistrationService;
import net.renroria.peakapi.TrackerQueue;
import net.renroria.peakapi.utils.PeakUtils;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * The example: plays Unity's part (and the device's where a call needs it) against the plug-in, and
 * lets the Unity stand-in print what reaches Unity. Run with: mvn -q test -Dtest=UnityHostExample
 * It asserts nothing; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Index of the first UnityPlayer message not yet shown; unity() moves it forward so each
     * message prints only once.
     */
    private int shown;

    @Test
    public void run() throws Exception {
        section("Deep link: the game is launched from a link, then another link arrives");
        // The game starts from a VIEW link, so getDeepLinkUrl has a value right after setup; the
        // later newIntent replaces it.
        ActivityController<PeakUnityActivity> game = Robolectric.buildActivity(PeakUnityActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("cardgame://invite/42"))).setup();
        PeakUnityActivity activity = game.get();
        say("getDeepLinkUrl() = " + activity.getDeepLinkUrl());
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cardgame://table/7")));
        say("after a later link, getDeepLinkUrl() = " + activity.getDeepLinkUrl());

        section("Permissions: microphone (10), asked once and granted; an unknown code (7)");
        // The proxy is fetched under the name Unity would use for the callback object, and it asks
        // through the activity built above.
        PermissionProxy permissions = PermissionProxyFactory.getPermissionProxy("PermissionAdapter");
        say("checkPermission(10) = " + permissions.checkPermission(10));
        permissions.requestPermission(10);
        // Robolectric records the system permission request instead of showing a dialog; only the
        // requested names are printed.
        say("system request for " + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // The grant goes to the application before the callback, so the checks that follow see it
        // from the system as well.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(10, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        say("checkPermission(10) = " + permissions.checkPermission(10) + ", checkPermission(7) = " + permissions.checkPermission(7));
        // Code 7 gets no system dialog; its answer to Unity is shown by the unity() call below.
        permissions.requestPermission(7);
        unity();

        section("Device support: a phone with a microphone and no camera");
        // Features are set on the package manager before the proxy is fetched, so these
        // device-support queries read this device profile.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        DeviceSupportProxy devices = DeviceSupportProxyFactory.getDeviceSupportProxy();
        // Codes 0, 1 and 2 are printed under the labels microphone, camera and speech; 3 is
        // printed under its number.
        say("microphone " + devices.isDeviceSupport(0) + ", camera " + devices.isDeviceSupport(1)
                + ", speech " + devices.isDeviceSupport(2) + ", 3 " + devices.isDeviceSupport(3));

        section("Speech: the player says \"draw a card\", then nothing that matches");
        SpeechRecognitionProxy speech = SpeechRecognitionProxyFactory.getSpeechRecognitionProxy("SpeechAdapter", "en-US");
        // Each start creates a recognizer that Robolectric exposes; the trigger calls replay, in
        // order, what the platform would deliver to its listener.
        speech.start();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        shadowOf(recognizer).triggerOnPartialResults(hypotheses("draw"));
        shadowOf(recognizer).triggerOnEndOfSpeech();
        // Two hypotheses are delivered, so Unity is shown the whole ranked list, not only the
        // first.
        shadowOf(recognizer).triggerOnResults(hypotheses("draw a card", "draw a cart"));
        speech.start();
        // The second attempt ends in ERROR_NO_MATCH, then stop() is called, so Unity also sees the
        // error path.
        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        speech.stop();
        unity();

        analytics(activity);
        googlePlayBilling();
        guestSignIn();
        notifications(activity);
        amazonBilling(activity);
    }

    private void googlePlayBilling() throws Exception {
        section("Google Play billing (the Play Store's billing service stand-in bound, as the device has it)");
        BillingProxy billing = BillingProxyFactory.getBillingProxy("BillingAdapter");
        // Called before billing is initialized, so its output shows the uninitialized case.
        billing.retryPurchases();
        // Prices go in as micro units: "$0.99" is 0.99 × 1,000,000 = 990000, and "$4.99" is
        // 4990000.
        PlayStore.install(PlayStore.sku("coins_100", "$0.99", 990000, "USD"), PlayStore.sku("gems_5", "$4.99", 4990000, "USD"));
        // the app's public key is not in this repository: purchase data can not pass the signature check
        billing.initializeBilling("bm90IGEga2V5", "");
        // Billing answers on other threads; awaitMessage runs the main looper for up to 30 s until
        // the message arrives, and the example goes on even if none came.
        TestSupport.awaitMessage("NativeCallInitializeResult");
        // BillingUtil.encode packs the SKUs into one string; "unknown" is not installed, so the
        // answer shows how a missing product is reported.
        billing.queryInventory(BillingUtil.encode("coins_100", "unknown", "gems_5"));
        TestSupport.awaitMessage("NativeCallQueryInventoryResult");
        billing.startPurchase(BillingUtil.encode("coins_100", "payload-1"));
        // The purchase opens UnityProxyActivity; it is taken and answered here as the purchase
        // screen would answer it.
        UnityProxyActivity purchase = PlayStore.openPurchase();
        PlayStore.answerPurchaseScreen(purchase);
        // Given the signature note above, this purchase is expected to end in
        // NativeCallPurchaseFail.
        TestSupport.awaitMessage("NativeCallPurchaseFail");
        say("UnityProxyActivity finishing: " + purchase.isFinishing());
        billing.retryPurchases();
        // Waits for a log message with this text, matched against both the raw and the unpacked
        // form.
        TestSupport.awaitMessage("NativeCallLog", "There is not any unfinished transaction.");
        billing.consumePurchase("tx-unknown");
        say("getMarketUserId() = " + billing.getMarketUserId());
        unity();
    }

    private void guestSignIn() {
        section("Guest sign-in with Google: the player picks account g-4711, then a second try is cancelled");
        GuestAuthenticationProxy auth = GuestAuthenticationProxyFactory.getGuestAuthenticationProxy("AuthAdapter");
        // Two rounds: the first answers with an account, and the null second answer becomes
        // RESULT_CANCELED.
        for (Intent answer : new Intent[]{new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, "g-4711"), null}) {
            auth.login("google", false);
            GuestAuthenticationProxyActivity login = Robolectric.buildActivity(GuestAuthenticationProxyActivity.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
            // The sign-in screen the proxy activity opened for a result; receiveResult returns the
            // answer under the same request code.
            ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
            say("sign-in screen " + signIn.intent.getAction() + " for request " + signIn.requestCode);
            shadowOf(login).receiveResult(signIn.intent, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
            // Idling delivers work posted while the result was handled, so the reply reaches Unity
            // before the next round.
            shadowOf(Looper.getMainLooper()).idle();
        }

        section("Guest sign-in on an Amazon device: GameCircle answers a login asked before its service was ready");
        // The manufacturer is switched before a fresh PeakUnityActivity is set up, so its creation
        // runs as on an Amazon device.
        ShadowBuild.setManufacturer("Amazon");
        Robolectric.buildActivity(PeakUnityActivity.class).setup();
        // Two logins are started before the games service has connected.
        for (int i = 0; i < 2; i++) {
            auth.login("amazon", false);
            Robolectric.buildActivity(GuestAuthenticationProxyActivity.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        }
        // Advances the main looper's clock by the connect delay, so the delayed connection runs
        // and the waiting logins are answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AmazonGamesClient.SERVICE_CONNECT_MILLIS));
        // Switched back so later sections do not run as an Amazon device.
        ShadowBuild.setManufacturer("unknown");
    }

    private void notifications(PeakUnityActivity activity) {
        section("Notifications");
        // TestSupport.reset leaves currentActivity null, so it is set before the notification
        // proxy is used.
        UnityPlayer.currentActivity = activity;
        NotificationProxy notifications = NotificationProxyFactory.getNotificationProxy();
        notifications.initialize(activity);
        say("getDeepLinkUrl() = " + notifications.getDeepLinkUrl());
        notifications.showLocalNotification("Your turn", "Bob discarded the 7 of hearts");
        notifications.showLocalNotification("Your turn", "Bob knocked");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each posted notification shows its title, its text and the activity its content intent
        // opens.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            say("posted: " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText()
                    + ", opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName());
        }
    }

    private void amazonBilling(PeakUnityActivity activity) throws Exception {
        section("Amazon billing against the Appstore stand-in (user amzn-demo, marketplace DE)");
        // The Appstore object is passed to AmazonBilling directly, so this part runs without the
        // Appstore SDK.
        AmazonAppstoreStandIn appstore = new AmazonAppstoreStandIn("amzn-demo", "DE");
        appstore.addProduct("coins_100", "1,99 €", "100 coins");
        AmazonBilling amazon = new AmazonBilling(appstore);
        Printer printer = new Printer();
        // One Printer serves as the init, inventory and purchase listener; idling afterwards runs
        // the callbacks posted to the main looper.
        amazon.initialize(activity, "unused", printer);
        shadowOf(Looper.getMainLooper()).idle();
        say("getMarketUserId() = " + amazon.getMarketUserId());
        // Asks for one listed SKU and one that was never added.
        amazon.queryInventory(new String[]{"coins_100", "unknown"}, printer);
        amazon.purchase(activity, "coins_100", "payload-1", printer);
        shadowOf(Looper.getMainLooper()).idle();
        say("a test's own call gives coins_100 a receipt; the player buys it again:");
        // Gives coins_100 a receipt before the second purchase, so its outcome can differ from the
        // first.
        appstore.setReceipt("coins_100", "receipt-1");
        amazon.purchase(activity, "coins_100", "payload-2", printer);
        shadowOf(Looper.getMainLooper()).idle();
        // Consumes the transaction id the Printer kept from the last successful purchase; the
        // Appstore object records each fulfillment as an array.
        amazon.consumePurchase(printer.transactionId);
        say("fulfilled: " + appstore.fulfillments.get(0)[0] + " " + appstore.fulfillments.get(0)[1]);
        amazon.retryPurchases(printer);
        unity();

        section("Amazon billing through BillingProxy with the real Appstore SDK (no Appstore here: it answers FAILED after its retries)");
        // The same proxy as in the Google Play section, now initialized with "AmazonAppstore" as
        // the store.
        BillingProxy billing = BillingProxyFactory.getBillingProxy("BillingAdapter");
        billing.initializeBilling("unused", "AmazonAppstore");
        say("isGooglePlayBilling() = " + billing.isGooglePlayBilling());
        // A NativeCallInitializeResult from the Google Play section is already recorded, so
        // awaitMessage would return at once; instead the count is taken and the loop waits up to
        // 30 s for it to grow.
        int before = TestSupport.messages("NativeCallInitializeResult").size();
        long end = System.currentTimeMillis() + 30000;
        while (TestSupport.messages("NativeCallInitializeResult").size() == before && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        unity();
    }

    /** Shows what AmazonBilling answers. */
    private static class Printer implements PeakBillingInterface.InitializeListener, PeakBillingInterface.QueryInventoryListener,
            PeakBillingInterface.PurchaseListener {
        /**
         * Set by the purchase callback and null until a purchase succeeds; read when consuming.
         */
        String transactionId;

        @Override
        public void onSuccess() {
            say("initialized");
        }

        @Override
        public void onSuccess(List<Product> products) {
            for (Product p : products) {
                say("product " + p.getSku() + " " + p.getCurrency() + " " + p.getPriceString() + " (" + p.getPriceWithCurrency() + ")");
            }
        }

        @Override
        public void onSuccess(String transactionId, String sku, String payload, String receiptId, String signature, boolean retry) {
            this.transactionId = transactionId;
            say("purchased " + sku + " payload " + payload + " receipt " + receiptId + (retry ? " (retry)" : "") + " transaction " + transactionId);
        }

        @Override
        public void onError(BillingError error) {
            say("error " + error.getErrorCode() + ": " + error.getMessage());
        }
    }

    private void analytics(PeakUnityActivity activity) throws Exception {
        section("Analytics: PeakAPI tracker and Kontagent");
        // ANDROID_ID is written before the proxy is fetched, so the device id it reports is this
        // value.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        PeakAnalytics analytics = PeakAnalyticsFactory.getAnalyticsInstance("AnalyticsProxy");
        analytics.startPeakAPI("demo-api-key", "test");
        analytics.startKontagent("demo-kontagent-key", "test");
        // Arguments follow the order PeakAnalyticsTest checks: name, then the l and v values, then
        // the three st values, then a JSON string merged into the event's data.
        analytics.sendEvent("match_end", "won", "120", "classic", "ranked", null, "{\"score\":120}");
        analytics.sendDeviceInfo("{\"screen\":\"small\"}");
        // Once Kontagent is started, this returns Kontagent's sender id rather than the tracker's.
        say("getAnalyticsUserId() = " + analytics.getAnalyticsUserId() + " (Kontagent's sender id)");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Kontagent")) {
            say("Kontagent: " + item.msg);
        }
        // Pausing and resuming queue session-state requests on the tracker.
        analytics.onPause();
        analytics.onResume();
        // The tracker works off the main thread; settle runs before rows are read, so the queue
        // listing includes this section's requests.
        TrackerQueue.settle();
        say("the tracker's queue in peakapidb (its host does not resolve here, so each task stays, FAILED, with the reason):");
        for (String[] row : TrackerQueue.rows()) {
            // Each row holds the request URL at 1, its status at 2 and its retry count at 3; only
            // ses requests carry a state parameter.
            Uri url = Uri.parse(row[1]);
            say("  " + url.getHost() + url.getPath() + (url.getQueryParameter("state") == null ? "" : " state=" + url.getQueryParameter("state"))
                    + "  status " + row[2] + ", retry " + row[3] + ", _debug=" + url.getQueryParameter("_debug"));
        }

        section("Advertising id and device id");
        say("getAdvertisingId() = " + analytics.getAdvertisingId() + ", getDeviceId() = " + analytics.getDeviceId());
        analytics.getAdvertisingIdAsync("1");
        // Waits for the asynchronous advertising id to reach Unity.
        TestSupport.awaitMessage("NativeCallAdvertisingIdReceived");

        section("Push registration: the registration service runs as the device would run it");
        Peak.registerToGcm("demo-sender");
        // registerToGcm only starts a service; Robolectric records it, and the service's work is
        // run here by hand through handleIntent.
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(PeakGcmRegistrationService.class, registration).create().handleIntent();
        TrackerQueue.settle();
        // The token the service saved is then sent as push_token on cpu requests.
        say("registration_id = " + PeakUtils.getString("registration_id", null));
        for (Uri cpu : TrackerQueue.urls("cpu")) {
            say("  cpu/ push_token=" + cpu.getQueryParameter("push_token"));
        }
        // Stopping the tracker ends this section's analytics before billing runs.
        analytics.stop();
        unity();
    }

    private static Bundle hypotheses(String... texts) {
        // Packs hypotheses under RESULTS_RECOGNITION as an ArrayList, the form the recognizer
        // listener receives.
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(texts)));
        return bundle;
    }

    /** Lets queued work run, then shows the fields of each new message as Unity unpacks them. */
    private void unity() {
        shadowOf(Looper.getMainLooper()).idle();
        for (; shown < UnityPlayer.messages.size(); shown++) {
            String[] message = UnityPlayer.messages.get(shown);
            // Only payloads ending in a newline are packed fields; other messages are counted past
            // but not printed.
            if (message[2] != null && message[2].endsWith("\n")) {
                // Whitespace runs collapse to one space and output is cut at 160 characters, so
                // long payloads stay on one line.
                String fields = Arrays.toString(BillingUtil.decode(message[2])).replaceAll("\\s+", " ");
                say("  Unity unpacks " + message[1] + " -> " + (fields.length() > 160 ? fields.substring(0, 160) + "..." : fields));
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
