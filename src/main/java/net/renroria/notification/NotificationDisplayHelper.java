/*
 * Builds and posts status-bar notifications whose tap opens an activity named in the app's
 * manifest metadata, with the payload map attached as string extras, and reads such extras back
 * into a map when the app is opened from one. displayNotification reads the icon, sound and
 * activity class from metadata and chooses a builder by API level. It posts under the TAG tag and
 * a generated id, and cancelNotification needs that same tag and id. A "customSound" payload entry
 * can replace the default sound with a raw resource of that name.
 */
package net.renroria.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class NotificationDisplayHelper {

    private static final String TAG = "PeakPushNotif";
    private static final String CHANNEL_ID = "zynga_notifications_channel";
    private static final String CHANNEL_NAME = "Notification";
    private static final String CUSTOM_SOUND_KEY = "customSound";
    private static final int NO_SOUND = 0;

    /**
     * Android vibration pattern: wait 0 ms, vibrate 100 ms, pause 200 ms, vibrate 300 ms.
     */
    private static final long[] VIBRATION = {0, 100, 200, 300};
    /**
     * The start value is random in [666, Integer.MAX_VALUE / 2 + 665], which leaves about a
     * billion increments before overflow. For example, nextInt returning 1000 gives a start of
     * 1666 and a first id of 1667. AtomicInteger gives concurrent callers distinct ids.
     */
    private static final AtomicInteger notificationIdGenerator = new AtomicInteger(new Random().nextInt(Integer.MAX_VALUE / 2) +
            666);

    /**
     * Marker extra, added only when a payload is given; readNotificationPayload ignores intents
     * without it.
     */
    public static final String PEAK_NOTIFICATION_PAYLOAD = "PEAK_NOTIFICATION_PAYLOAD";

    /**
     * Displays notification on status bar.
     *
     * @param context          Context of the application
     * @param notificationInfo Notification info to display.
     * @param payload          Data to attach to intent.
     * @return Notification id if success, returns -1 on error.
     */
    public static int displayNotification(Context context, NotificationDisplayInfo notificationInfo, Map<String, String> payload) {
        if (context == null || notificationInfo == null) {
            Log.w(TAG, "Context and notification info cannot be null. Aborting notification...");
            return -1;
        }

        int notificationId = -1;

        try {
            // The id is taken before anything can fail, so failed attempts still use up ids.
            notificationId = notificationIdGenerator.incrementAndGet();

            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            Bundle metaData = ai.metaData;
            NotificationMetaData notificationMetaData = createNotificationMetaDataFromBundle(metaData);

            // If the metadata has no activity class, the name is null and Class.forName throws,
            // which the catch below turns into -1.
            Class<?> notificationActivityClass = Class.forName(notificationMetaData.getActivityClassName());

            Intent appIntent = new Intent(context, notificationActivityClass);
            if (payload != null) {
                Iterator<Map.Entry<String, String>> it = payload.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> pairs = it.next();
                    // Payload entries become string extras; a payload key equal to
                    // PEAK_NOTIFICATION_PAYLOAD is overwritten by the marker below.
                    appIntent.putExtra(pairs.getKey(), pairs.getValue());
                }

                appIntent.putExtra(PEAK_NOTIFICATION_PAYLOAD, PEAK_NOTIFICATION_PAYLOAD);
            }
            // With CLEAR_TOP and SINGLE_TOP, an existing instance of the target activity is
            // brought forward and receives the intent through onNewIntent instead of a new
            // instance being stacked.
            appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The notification id doubles as the request code. Equal intents with the same code
            // would otherwise share one PendingIntent, because extras are ignored in that
            // comparison, and a tap could then carry another notification's payload. From Android
            // 12 on a mutability flag is required; nothing changes this intent once it is posted.
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, appIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

            Notification notification = null;
            // There are three paths: Android O and later use the channel builder, Jelly Bean up to
            // O use the plain builder, and older versions use NotificationCompat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Notification.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder = new Notification.Builder(context, CHANNEL_ID)
                            .setSmallIcon(notificationMetaData.getIconResourceId())
                            .setContentTitle(notificationInfo.getTitle())
                            .setContentText(notificationInfo.getMessage())
                            .setContentIntent(contentIntent)
                            .setAutoCancel(true)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setTicker(notificationInfo.getTicketText())
                            .setStyle(new Notification.BigTextStyle()
                                    .bigText(notificationInfo.getMessage()));
                } else {
                    builder = new Notification.Builder(context)
                            .setSmallIcon(notificationMetaData.getIconResourceId())
                            .setContentTitle(notificationInfo.getTitle())
                            .setContentText(notificationInfo.getMessage())
                            .setContentIntent(contentIntent)
                            .setAutoCancel(true)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setTicker(notificationInfo.getTicketText())
                            .setStyle(new Notification.BigTextStyle()
                                    .bigText(notificationInfo.getMessage()));
                }

                // DEFAULT_ALL was set earlier, so the sound bit is cleared: only the sound URI below
                // plays, and nothing when sound is off. The vibration default stays only while
                // vibration is on; the lights default stays.
                builder.setDefaults(notificationInfo.isVibrate() ? Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND
                        : Notification.DEFAULT_LIGHTS);
                Uri soundURI = null;
                if (notificationInfo.isSound()) {
                    soundURI = prepareNotificationSoundUri(context, payload, packageName, notificationMetaData);
                    builder.setSound(soundURI);
                }
                if (notificationInfo.isVibrate()) {
                    builder.setVibrate(VIBRATION);
                }
                if (notificationInfo.getSubTitle() != null) {
                    builder.setSubText(notificationInfo.getSubTitle());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From O on the channel alone decides sound and vibration, and they are fixed
                    // once it exists, so each sound and vibration setting gets a channel of its
                    // own, created below from the notification's settings.
                    builder.setChannelId(CHANNEL_ID + "_" + soundURI + (notificationInfo.isVibrate() ? "_vibrate" : ""));
                }

                notification = builder.build();
            } else {
                // This path has no BigTextStyle, no DEFAULT_ALL and no sub text.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(notificationMetaData.getIconResourceId())
                        .setContentTitle(notificationInfo.getTitle())
                        .setContentText(notificationInfo.getMessage())
                        .setContentIntent(contentIntent)
                        .setTicker(notificationInfo.getTicketText())
                        .setAutoCancel(true);

                if (notificationInfo.isSound()) {
                    Uri soundURI = prepareNotificationSoundUri(context, payload, packageName, notificationMetaData);
                    builder.setSound(soundURI);
                    builder.setDefaults(Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND);
                }
                if (notificationInfo.isVibrate()) {
                    builder.setVibrate(VIBRATION);
                }

                notification = builder.getNotification();
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // On O and later a notification without a registered channel is not shown. Creating
            // the channel on every call is harmless because an existing id is kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(notification.getChannelId(), CHANNEL_NAME, importance);
                mChannel.setSound(notification.sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                mChannel.enableVibration(notification.vibrate != null);
                mChannel.setVibrationPattern(notification.vibrate);
                notificationManager.createNotificationChannel(mChannel);
            }
            // Posted under the TAG tag, so cancelling needs both the tag and the returned id.
            notificationManager.notify(TAG, notificationId, notification);
        } catch (Exception e) {
            // Any failure (missing metadata, unknown class, builder errors) is logged and reported
            // as -1.
            Log.e(TAG, e.getMessage(), e);
            return -1;
        }

        return notificationId;
    }

    private static Uri prepareNotificationSoundUri(Context context, Map<String, String> payload, String packageName, NotificationMetaData notificationMetaData) {
        Uri soundURI = getNotificationSoundUri(packageName, notificationMetaData);

        if (payload != null && payload.containsKey(CUSTOM_SOUND_KEY)) {
            String soundFileName = payload.get(CUSTOM_SOUND_KEY);

            int soundId = context.getResources().getIdentifier(soundFileName, "raw", packageName);
            if (soundId != 0) {
                soundURI = Uri.parse("android.resource://" + packageName + "/" + soundId);
            }
        }
        return soundURI;
    }

    private static Uri getNotificationSoundUri(String packageName, NotificationMetaData notificationMetaData) {
        return Uri.parse("android.resource://" + packageName + "/" +
                notificationMetaData.getSoundResourceId());
    }

    /**
     * Missing keys give 0 for the resource ids and null for the class name. A null metaData bundle
     * throws here, and the caller returns -1.
     */
    private static NotificationMetaData createNotificationMetaDataFromBundle(Bundle metaData) {
        NotificationMetaData notificationMetaData = new NotificationMetaData();
        notificationMetaData.setIconResourceId(metaData.getInt("PEAK_GAME_ICON"));
        notificationMetaData.setSoundResourceId(metaData.getInt("PEAK_GAME_NOTIFICATION_SOUND"));
        notificationMetaData.setActivityClassName(metaData.getString("PEAK_GAME_ACTIVITY_CLASS"));

        Log.d(TAG, notificationMetaData.toString());
        return notificationMetaData;
    }

    /**
     * Returns null unless the marker extra is present. Otherwise every extra key is copied through
     * getStringExtra, so non-string extras map to null and the marker key itself is included.
     */
    public static Map<String, String> readNotificationPayload(Intent intent) {
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey(PEAK_NOTIFICATION_PAYLOAD)) {
            Map<String, String> payload = new HashMap<String, String>();
            Set<String> extraKeys = intent.getExtras().keySet();

            Iterator<String> it = extraKeys.iterator();
            while (it.hasNext()) {
                String key = it.next();
                payload.put(key, intent.getStringExtra(key));
            }

            return payload;
        }

        return null;
    }

    /**
     * Failures are only logged. The id must come from displayNotification, because the cancel uses
     * the same TAG tag.
     */
    public static void cancelNotification(Context context, int notificationId) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(TAG, notificationId);
        } catch (Exception e) {
            Log.w(TAG, "Failed to cancel notification " + notificationId);
        }
    }
}
