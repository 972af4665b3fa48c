/*
 * Writes log messages to the Android log under a shared tag and mirrors them to the BillingProxy
 * instance when one exists. All methods are static and share the level and tag set by initialize.
 * Messages are String.format patterns filled from the trailing arguments, so a literal percent
 * sign must be written as %%. The debug method forwards through callLog, and every other level
 * forwards through purchaseLog.
 */
package net.renroria.billing.googleplay.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import net.renroria.billing.BillingProxy;

/**
 * A helper class for logging purpose.
 */
public class Logger
{
    public static final int DEBUG = 0;
    public static final int INFO = 1;
    public static final int WARN = 2;
    public static final int ERROR = 3;

    /**
     * This is the lowest level the level-specific Android call writes. As a static int it starts
     * at DEBUG, so every level passes until initialize changes it.
     */
    private static int logLevel;
    private static String tag = "PeakBilling";

    public static void initialize(int logLevel, String tag)
    {
        Logger.logLevel = logLevel;
        Logger.tag = tag;
    }

    public static void d(String message, Object... args)
    {
        message = String.format(message, args);
        // Debug text reaches the proxy through callLog whatever logLevel is. Only the Android
        // write depends on the level.
        logNative(message);
        if (logLevel <= DEBUG)
        {
            Log.d(tag, message);
        }
    }

    public static void i(String message, Object... args)
    {
        message = String.format(message, args);
        // purchaseLog already writes at info level whatever logLevel is. A message that also
        // passes the level check is therefore written to the Android log twice.
        purchaseLog(message);
        if (logLevel <= INFO)
        {
            Log.i(tag, message);
        }
    }

    public static void i(String message, Throwable e, Object... args)
    {
        message = String.format(message, args);
        // The mirrored text carries the stack trace as text, or "N/A" when e is null. The
        // level-specific call passes the throwable itself.
        purchaseLog(message + "\n" + getStackTrace(e));
        if (logLevel <= INFO)
        {
            Log.i(tag, message, e);
        }
    }

    public static void w(String message, Object... args)
    {
        message = String.format(message, args);
        purchaseLog(message);
        if (logLevel <= WARN)
        {
            Log.w(tag, message);
        }
    }

    public static void w(String message, Throwable e, Object... args)
    {
        message = String.format(message, args);
        purchaseLog(message + "\n" + getStackTrace(e));
        if (logLevel <= WARN)
        {
            Log.w(tag, message, e);
        }
    }

    public static void e(String message, Object... args)
    {
        message = String.format(message, args);
        purchaseLog(message);
        if (logLevel <= ERROR)
        {
            Log.e(tag, message);
        }
    }

    public static void e(String message, Throwable e, Object... args)
    {
        message = String.format(message, args);
        purchaseLog(message + "\n" + getStackTrace(e));
        if (logLevel <= ERROR)
        {
            Log.e(tag, message, e);
        }
    }

    private static String getStackTrace(Throwable throwable)
    {
        String result;
        if (throwable == null)
        {
            result = "N/A";
        }
        else
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            result = sw.toString();
        }
        return result;
    }

    private static void logNative(String message)
    {
        BillingProxy bp = BillingProxy.getInstance();
        if(bp != null)
        {
            bp.callLog(message);
        }
    }

    public static void purchaseLog(String message, Throwable t, Object... args)
    {
        message = String.format(message, args);
        if (t == null)
        {
            Log.i(tag, message);
        }
        else
        {
            Log.i(tag, message, t);
        }
        // The proxy is looked up on every call and skipped while getInstance returns null. Its
        // copy gets the stack trace appended as text, because it cannot take the throwable.
        BillingProxy bp = BillingProxy.getInstance();
        if(bp != null)
        {
            if(t != null)
            {
                message += "\n" + getStackTrace(t);
            }
            bp.callPurchaseLog(message);
        }
    }

    public static void purchaseLog(String message, Object... args)
    {
        purchaseLog(message, null, args);
    }
}
