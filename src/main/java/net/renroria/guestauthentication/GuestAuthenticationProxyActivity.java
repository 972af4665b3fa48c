/*
 * Runs one guest login for the platform named in its intent: "google" uses a new GpgsLogin, and
 * "amazon" uses the GameCircleLoginAmazon held by PeakUnityActivity. Both report through one
 * callback, which sends a JSON result to Unity on the UI thread and then closes the activity. If
 * the activity is destroyed before that happens, an error result is sent instead.
 */
package net.renroria.guestauthentication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import net.renroria.PeakUnityActivity;
import net.renroria.guestauthentication.gamecircle.GameCircleLoginAmazon;
import net.renroria.guestauthentication.gpgs.login.GpgsLogin;

public class GuestAuthenticationProxyActivity extends Activity {
  private static final String GOOGLE_PLATFORM = "google";
  private static final String AMAZON_PLATFORM = "amazon";
  /**
   * For example, playerId "p1" with no error gives {"uid":"p1", "error":""}; a null part becomes
   * an empty string.
   */
  private static final String resultJson = "{\"uid\":\"%s\", \"error\":\"%s\"}";

  private GpgsLogin gpgsLogin;
  /**
   * Set once a result has been sent, so onDestroy does not send a second one.
   */
  private boolean loginResultHandled;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent initializeIntent = getIntent();
    boolean isDebug = initializeIntent.getBooleanExtra("isDebug", false);
    final String platformType = initializeIntent.getStringExtra("platformType");

    loginResultHandled = false;

    final GpgsLoginInterface.LoginCallback loginCallback = new GpgsLoginInterface.LoginCallback() {
      @Override
      public void onSuccess(final String playerId) {
        respondOnUIThread(playerId, null);
      }

      @Override
      public void onError(final ErrorType errorType, final String errorMessage) {
        respondOnUIThread(null, errorMessage);
      }
    };

    if (platformType.equals(GOOGLE_PLATFORM)) {
      gpgsLogin = new GpgsLogin();
      gpgsLogin.initialize(this, getUnityPlayer());
      gpgsLogin.login(loginCallback);
    } else if (platformType.equals(AMAZON_PLATFORM)) {
      GameCircleLoginAmazon agsLogin = PeakUnityActivity.Instance().getAmazonGameCircleLogin();
      agsLogin.login(loginCallback);
    }
  }

  private UnityPlayer getUnityPlayer() {
    // Null when no PeakUnityActivity instance exists.
    return PeakUnityActivity.Instance() != null ? PeakUnityActivity.Instance().getUnityPlayer() : null;
  }

  private void respondOnUIThread(final String playerId, final String error) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        GuestAuthenticationProxy.callLoginResult(buildResultMessage(playerId, error));

        // Set before finish, so the onDestroy that follows sees it and sends nothing.
        loginResultHandled = true;

        finish();
      }
    });
  }

  private String buildResultMessage(final String playerId, final String error) {
    return String.format(
        resultJson,
        playerId == null ? "" : playerId,
        error == null ? "" : error);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (gpgsLogin != null) {
      // Only the Google path creates gpgsLogin, so only that path is handed activity results.
      gpgsLogin.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    if(!loginResultHandled) {
      GuestAuthenticationProxy.callLoginResult(buildResultMessage(null, "Destroyed before OnActivityResult called."));
    }
  }
}
