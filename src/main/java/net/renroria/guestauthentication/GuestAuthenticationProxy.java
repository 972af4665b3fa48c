/*
 * Lets Unity start a guest login and receive its outcome. login opens
 * GuestAuthenticationProxyActivity with the platform and debug flag, and callLoginResult sends the
 * result JSON to the Unity object named by adapterName.
 */
package net.renroria.guestauthentication;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class GuestAuthenticationProxy {
  public static String adapterName;

  private static GuestAuthenticationProxy instance = null;

  private GuestAuthenticationProxy(String aName) {
    // Static, so the static callLoginResult can use it; only the first getInstance call sets it.
    adapterName = aName;
  }

  public static GuestAuthenticationProxy getInstance(String adapterName) {
    if (instance == null) {
      instance = new GuestAuthenticationProxy(adapterName);
    }

    return instance;
  }

  public void login(String platformId, boolean debugMode) {
    Intent intent = new Intent(UnityPlayer.currentActivity, GuestAuthenticationProxyActivity.class);
    intent.putExtra("platformType", platformId);
    intent.putExtra("isDebug", debugMode);

    UnityPlayer.currentActivity.startActivity(intent);
  }

  public static void callLoginResult(String resultJson) {
    UnityPlayer.UnitySendMessage(adapterName, "NativeCallLoginResult", resultJson);
  }
}
