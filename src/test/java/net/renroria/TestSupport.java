package net.renroria;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.renroria.billing.BillingUtil;

/**
 * Test helpers: puts the plug-in's singletons back to their first state before each test (one
 * Robolectric sandbox serves many tests), and reads what reached the Unity stand-in.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static void reset() throws Exception {
        UnityPlayer.messages.clear();
        UnityPlayer.currentActivity = null;
        clear("net.renroria.PeakUnityActivity", "instance");
        clear("net.renroria.permission.PermissionProxy", "instance");
        clear("net.renroria.permission.PermissionProxyFactory", "permissionProxy");
        clear("net.renroria.speechrecognition.SpeechRecognitionProxy", "instance");
        clear("net.renroria.speechrecognition.SpeechRecognitionProxyFactory", "speechRecognitionProxy");
        clear("net.renroria.devicesupport.DeviceSupportProxy", "instance");
        clear("net.renroria.devicesupport.DeviceSupportProxyFactory", "deviceSupportProxy");
        clear("net.renroria.billing.BillingProxy", "_instance");
        clear("net.renroria.billing.BillingProxyFactory", "billingProxy");
        clear("net.renroria.guestauthentication.GuestAuthenticationProxy", "instance");
        clear("net.renroria.guestauthentication.GuestAuthenticationProxyFactory", "guestAuthenticationProxy");
        clear("net.renroria.notification.NotificationProxy", "instance");
        clear("net.renroria.notification.NotificationProxyFactory", "notificationProxy");
        clear("com.kontagent.Kontagent", "sessionId");
        clear("com.kontagent.Kontagent", "senderId");
        clear("com.amazon.ags.api.AmazonGamesClient", "notReady");
        // the tracker: stop its worker, then fresh Peak, PeakApiServices and database helper
        Object services = field("net.renroria.peakapi.PeakApiServices$PeakApiServicesInstanceHolder", "instance").get(null);
        Object scheduler = field("net.renroria.peakapi.PeakApiServices", "simpleScheduler").get(services);
        if (scheduler != null) {
            Method stop = scheduler.getClass().getMethod("stopScheduler");
            stop.invoke(scheduler);
        }
        renew("net.renroria.peakapi.PeakApiServices$PeakApiServicesInstanceHolder", "net.renroria.peakapi.PeakApiServices");
        renew("net.renroria.peakapi.Peak$PeakInstanceHolder", "net.renroria.peakapi.Peak");
        clear("net.renroria.peakapi.internal.db.DbOpenHelper", "instance");
    }

    /** The messages Unity received for a method, in order. */
    public static List<String> messages(String method) {
        List<String> found = new ArrayList<String>();
        for (String[] message : UnityPlayer.messages) {
            if (message[1].equals(method)) {
                found.add(message[2]);
            }
        }
        return found;
    }

    /** The fields of the last message for a method, unpacked as Unity does. */
    public static String[] lastDecoded(String method) {
        List<String> found = messages(method);
        return found.isEmpty() ? null : BillingUtil.decode(found.get(found.size() - 1));
    }

    /** Runs the main looper until Unity has a message for the method, for at most 30 s. */
    public static boolean awaitMessage(String method) throws InterruptedException {
        return awaitMessage(method, "");
    }

    /** Runs the main looper until a message for the method holds the text (unpacked), for at most 30 s; false if none came. */
    public static boolean awaitMessage(String method, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!hasMessage(method, text) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return hasMessage(method, text);
    }

    private static boolean hasMessage(String method, String text) {
        for (String message : messages(method)) {
            if (message.contains(text)) {
                return true;
            }
            try {
                if (Arrays.toString(BillingUtil.decode(message)).contains(text)) {
                    return true;
                }
            } catch (IllegalArgumentException notPacked) {
                // a plain message
            }
        }
        return false;
    }

    private static Field field(String className, String name) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void clear(String className, String name) throws Exception {
        field(className, name).set(null, null);
    }

    private static void renew(String holderName, String className) throws Exception {
        Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
        constructor.setAccessible(true);
        field(holderName, "instance").set(null, constructor.newInstance());
    }
}
