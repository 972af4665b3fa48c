/*
 * Small working replacement for the Kontagent analytics SDK (not served): it keeps one session,
 * a sender id that lasts across runs (kept in the app's preferences), and logs each event with
 * its parameters under the tag "Kontagent"; events outside a session are dropped.
 */
package com.kontagent;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;

public class Kontagent {
    private static final String TAG = "Kontagent";
    private static boolean debug;
    private static String senderId;
    private static String sessionId;

    public static void enableDebug() {
        debug = true;
    }

    public static void disableDebug() {
        debug = false;
    }

    public static void startSession(String apiKey, Activity activity, String mode) {
        SharedPreferences prefs = activity.getSharedPreferences("kontagent", Context.MODE_PRIVATE);
        senderId = prefs.getString("sender_id", null);
        if (senderId == null) {
            senderId = new BigInteger(63, new SecureRandom()).toString();
            prefs.edit().putString("sender_id", senderId).commit();
        }
        sessionId = UUID.randomUUID().toString();
        log("startSession key=" + apiKey + " mode=" + mode + " sender=" + senderId + " session=" + sessionId);
    }

    public static void stopSession() {
        log("stopSession session=" + sessionId);
        sessionId = null;
    }

    public static void customEvent(String eventType, Map<String, String> params) {
        track("customEvent " + eventType, params);
    }

    public static void sendDeviceInformation(Map<String, String> params) {
        track("deviceInformation", params);
    }

    public static String getSenderId() {
        return senderId;
    }

    private static void track(String event, Map<String, String> params) {
        if (sessionId == null) {
            Log.w(TAG, "No session, dropped " + event);
        } else {
            log(event + " " + params + " session=" + sessionId);
        }
    }

    private static void log(String message) {
        Log.println(debug ? Log.DEBUG : Log.INFO, TAG, message);
    }
}
