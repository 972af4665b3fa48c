/*
 * Checks under Robolectric that the notification proxy reads its deep link from the game
 * activity's intent, and that its local notifications replace each other and reopen that activity.
 * setUp resets test state, launches PeakUnityActivity with a view intent carrying a cardgame URL,
 * and then gets the proxy from the factory and initializes it with that activity. Both tests rely
 * on that order.
 */
package net.renroria.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import net.renroria.PeakUnityActivity;
import net.renroria.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationProxyTest {
    private PeakUnityActivity activity;
    private NotificationProxy proxy;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // This URL is the value the first test expects back from getDeepLinkUrl.
        activity = Robolectric.buildActivity(PeakUnityActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("cardgame://invite/42"))).setup().get();
        // The factory must hand back one shared instance, which the first test checks with
        // assertSame.
        proxy = NotificationProxyFactory.getNotificationProxy();
        proxy.initialize(activity);
    }

    @Test
    public void deepLinkComesFromTheGameActivityOnly() {
        assertSame(proxy, NotificationProxyFactory.getNotificationProxy());
        assertEquals("cardgame://invite/42", proxy.getDeepLinkUrl());
        // Once the current Unity activity is a plain Activity with no such intent, the expected
        // null shows the link is read from whatever activity is current rather than kept from
        // initialize.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        assertNull(proxy.getDeepLinkUrl());
    }

    @Test
    public void localNotificationReopensTheGameAndReplacesTheLastOne() {
        proxy.showLocalNotification("Your turn", "Bob discarded a card");
        // Both calls share a title. The manager must end with one notification holding the second
        // text, so the proxy posts both under the same id.
        proxy.showLocalNotification("Your turn", "Bob knocked");

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Your turn", shadowOf(notification).getContentTitle());
        assertEquals("Bob knocked", shadowOf(notification).getContentText());
        // getIdentifier gives 0 when no drawable has that name, which is why the next line checks
        // it before the icon is compared.
        int placeholder = activity.getResources().getIdentifier("ic_stat_onesignal_default", "drawable", activity.getPackageName());
        assertTrue(placeholder != 0);
        assertEquals(placeholder, notification.getSmallIcon().getResId());
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PeakUnityActivity.class.getName(), reopen.getComponent().getClassName());
        // The flags must be exactly these two and no others. Together they bring the running game
        // activity back to the front instead of stacking a new copy.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, reopen.getFlags());
    }
}
