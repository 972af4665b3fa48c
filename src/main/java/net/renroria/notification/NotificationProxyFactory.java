/*
 * Creates the shared NotificationProxy on first request via getInstance(null), then returns that
 * same instance.
 */
package net.renroria.notification;

public class NotificationProxyFactory {

    private static NotificationProxy notificationProxy = null;

    public static NotificationProxy getNotificationProxy() {
        if (notificationProxy == null) {
            notificationProxy = NotificationProxy.getInstance(null);
        }
        return notificationProxy;
    }
}
