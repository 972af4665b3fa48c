/*
 * Stand-in for the Unity engine's player view (Unity itself is not part of this build): only the
 * members the plug-in calls. UnitySendMessage prints each message on one line and keeps it in
 * messages, where a test or the example can read what reached Unity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer extends View {
    public static Activity currentActivity;
    /** Every message sent to Unity, in order: {gameObject, method, message}. */
    public static final List<String[]> messages = new CopyOnWriteArrayList<String[]>();

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[]{gameObject, method, message});
        System.out.println("Unity <- " + gameObject + "." + method + "(" + (message == null ? null : message.replace("\n", "\\n")) + ")");
    }
}
