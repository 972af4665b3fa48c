package net.renroria.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.android.vending.billing.PurchaseScreenStandIn;

import net.renroria.billing.unity.UnityProxyActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the device's part for Google Play billing: the Play Store's billing service and its
 * purchase screen (both stand-ins).
 */
public final class PlayStore {
    private PlayStore() {
    }

    /** Installs the store's billing service, with a catalog of sku details JSON. */
    public static InAppBillingServiceStandIn install(String... catalog) throws Exception {
        InAppBillingServiceStandIn service = new InAppBillingServiceStandIn(RuntimeEnvironment.getApplication(), catalog);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                InAppBillingServiceStandIn.bindIntent(), new ComponentName("com.android.vending", "InAppBillingService"), service);
        return service;
    }

    public static String sku(String sku, String price, long micros, String currency) {
        return "{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"" + price + "\",\"price_amount_micros\":" + micros
                + ",\"price_currency_code\":\"" + currency + "\",\"title\":\"" + sku + "\",\"description\":\"" + sku + "\"}";
    }

    /** Starts the activity that BillingProxy.startPurchase asked for. */
    public static UnityProxyActivity openPurchase() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(UnityProxyActivity.class, intent).setup().get();
    }

    /** Shows the store's purchase screen that the activity started, and hands back its answer. */
    public static void answerPurchaseScreen(UnityProxyActivity proxyActivity) {
        Intent screenIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(PurchaseScreenStandIn.class, screenIntent).setup().get();
        answer(proxyActivity, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Hands the activity a purchase screen's answer. */
    public static void answer(UnityProxyActivity proxyActivity, int resultCode, Intent data) {
        shadowOf(proxyActivity).callOnActivityResult(shadowOf(proxyActivity).getLastIntentSenderRequest().requestCode, resultCode, data);
    }
}
