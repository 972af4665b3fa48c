/*
 * Singleton bridge the Unity side calls for notification features. It stores the activity, passes
 * it on to GcmHelper, returns the deep link captured by PeakUnityActivity and posts a simple local
 * notification that reopens the current Unity activity. The instance is created once with the
 * first proxyName given.
 */
package net.renroria.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

import net.renroria.PeakUnityActivity;

public class NotificationProxy {
    private Activity activity;
    private String proxyName;
    private GcmHelper gcmHelper = new GcmHelper();
    private static NotificationProxy instance;

    private NotificationProxy(String proxyName) {
        this.proxyName = proxyName;
    }

    /**
     * Only the first call's proxyName is kept; later names are ignored.
     */
    public static NotificationProxy getInstance(String proxyName) {
        if (instance == null) {
            instance = new NotificationProxy(proxyName);
        }

        return instance;
    }

    /**
     * Must run before GcmHelper is used, because the helper builds its preferences from this
     * activity.
     */
    public void initialize(Activity activity) {
        this.activity = activity;
        this.gcmHelper.initialize(activity);
    }

    /**
     * Returns null when the current activity isn't a PeakUnityActivity or no deep link has arrived
     * yet.
     */
    public String getDeepLinkUrl() {
        if (UnityPlayer.currentActivity instanceof PeakUnityActivity) {
            return ((PeakUnityActivity) UnityPlayer.currentActivity).getDeepLinkUrl();
        }
        return null;
    }

    public void showLocalNotification(String title, String body) {
        // Uses UnityPlayer.currentActivity rather than the activity stored by initialize, so a
        // null current activity throws inside the try and is only logged.
        Activity activity = UnityPlayer.currentActivity;
        try {
            Intent notificationIntent = new Intent(activity, activity.getClass());
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 is reused for every local notification, so they all share one
            // PendingIntent. From Android 12 on a mutability flag is required.
            PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, notificationIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

            int iconId = getNotificationIconId(activity);
            Notification notification;

            // API 16 is Jelly Bean; older versions use NotificationCompat without the default
            // sound, vibration and lights.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                 notification = new Notification.Builder(activity)
                        .setSmallIcon(iconId)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .build();
            } else {
                NotificationCompat.Builder ncb =
                        new NotificationCompat.Builder(activity)
                                .setSmallIcon(iconId)
                                .setContentTitle(title)
                                .setContentText(body)
                                .setContentIntent(contentIntent)
                                .setAutoCancel(true);

                notification = ncb.getNotification();
            }

            NotificationManager notificationManager =
                    (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Fixed id 0 with no tag, so each local notification replaces the previous one and
            // never collides with the tagged ones from NotificationDisplayHelper.
            notificationManager.notify(0, notification);
        } catch (Exception e) {
            Log.e("PeakNatives", "Failed to display notification", e);
        }
    }

    /**
     * Prefers a drawable named "ic_stat_onesignal_default". getIdentifier returns 0 when it is
     * absent, and the app's launcher icon is used instead.
     */
    private int getNotificationIconId(Activity activity) {
        int iconId = getDrawableId(activity, "ic_stat_onesignal_default");
        if (iconId != 0) {
            return iconId;
        }

        ApplicationInfo ai = activity.getApplicationInfo();
        return ai.icon;
    }

    private int getDrawableId(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
    }
}
