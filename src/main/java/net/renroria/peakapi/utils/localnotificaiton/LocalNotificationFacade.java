/*
 * Starts LocalNotificationService with intent extras to schedule or cancel local notifications.
 * Both requests go to the same service and are told apart by the isCancel extra. Neither method
 * shows or removes a notification itself.
 */
package net.renroria.peakapi.utils.localnotificaiton;

import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import net.renroria.peakapi.internal.PeakLog;

public class LocalNotificationFacade {

    public static final String TAG = "Peak-LocalNotificationH";

    /**
     * delay is in hours and is passed to the service unchanged. Returns true once startService
     * returns without throwing, which does not confirm that a notification will appear. Returns
     * false after logging any exception.
     */
    public static boolean createLocalNotification(Context context, String targetClass, int delay, String title, boolean useSound, boolean useVibration, String message, int notificationId) { //delay in hours

        boolean success;
        try {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR, delay);

            Intent alarmService = new Intent(context, LocalNotificationService.class);
            alarmService.putExtra("targetClass", targetClass);
            alarmService.putExtra("title", title);
            alarmService.putExtra("message", message);
            alarmService.putExtra("useVibration", useVibration);
            alarmService.putExtra("useSound", useSound);
            alarmService.putExtra("delay", delay);
            alarmService.putExtra("id", notificationId);

            context.startService(alarmService);
            success = true;
        } catch (Exception e) {
            success = false;
            PeakLog.e(TAG, "Can not set local notification!",e);
        }
        return success;
    }

    public static void cancelNotifications(Context context) {
        try {
            Intent alarmService = new Intent(context, LocalNotificationService.class);
            // Only isCancel is set, so this request carries no title, message or id.
            alarmService.putExtra("isCancel", true);
            context.startService(alarmService);
        } catch (Exception e) {
            PeakLog.e(TAG, "Can not cancel all local notification!",e);
        }
    }
}
