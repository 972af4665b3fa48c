package net.renroria;

import com.unity3d.player.UnityPlayer;

import net.renroria.billing.BillingUtil;

/**
 * Sends messages to Unity objects; fields are packed the way billing packs them for Unity.
 */
public class MessageHelper {
    public static void sendUnityMessage(String adapterName, String method, String message) {
        UnityPlayer.UnitySendMessage(adapterName, method, message);
    }

    public static String combineStrings(String... strings) {
        return BillingUtil.encode(strings);
    }
}
