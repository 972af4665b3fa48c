/*
 * Signs in to Amazon GameCircle and reports the local player id through a LoginCallback. onResume
 * starts the service, and the service's answer moves the state from IDLE or RETURN_TO_CALLBACK to
 * SERVICE_READY or NO_SERVICE. A login made before that answer is stored and served when the
 * answer comes. Only one login may be pending at a time, held in activeCallback and cleared after
 * each answer. login and the service callbacks update the state and callback on the UI thread.
 */
package net.renroria.guestauthentication.gamecircle;

import android.app.Activity;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.player.RequestPlayerResponse;

import java.util.EnumSet;

import net.renroria.guestauthentication.GpgsLoginInterface;

public class GameCircleLoginAmazon implements GpgsLoginInterface {

  enum State {
    IDLE,
    SERVICE_READY,
    NO_SERVICE,
    /**
     * A login arrived before the service answered. It is served once the service answers.
     */
    RETURN_TO_CALLBACK
  }

  private State state = State.IDLE;

  /**
   * Whispersync is the only feature requested from the service.
   */
  private EnumSet<AmazonGamesFeature> myGameFeatures
      = EnumSet.of(AmazonGamesFeature.Whispersync);
  private AmazonGamesClient agsClient;
  private Activity activity;
  /**
   * The caller's callback for the pending login; while it is non-null, new logins are rejected.
   */
  private GpgsLoginInterface.LoginCallback activeCallback;

  public GameCircleLoginAmazon() {
  }

  public void initialize(Activity activity) {
    this.activity = activity;
  }

  public void startService() {
    AmazonGamesClient.initialize(activity, new AmazonGamesCallback() {
      @Override
      public void onServiceReady(final AmazonGamesClient amazonGamesClient) {
        activity.runOnUiThread( new Runnable() {
          @Override
          public void run() {
            agsClient = amazonGamesClient;

            // Serves a deferred login now; the state is set first because retrievePlayerId queries
            // the player only when the state is SERVICE_READY.
            if (isReturnToCallbackRequired()) {
              setState(State.SERVICE_READY);
              retrievePlayerId();
            }

            setState(State.SERVICE_READY);
          }
        });
      }

      @Override
      public void onServiceNotReady(final AmazonGamesStatus amazonGamesStatus) {
        activity.runOnUiThread( new Runnable() {
          @Override
          public void run() {
            // A deferred login is answered too: retrievePlayerId fails it once the state is
            // NO_SERVICE.
            if (isReturnToCallbackRequired()) {
              setState(State.NO_SERVICE);
              retrievePlayerId();
            }

            setState(State.NO_SERVICE);
          }
        });
      }
    }, myGameFeatures);
  }

  @Override
  public void login(final GpgsLoginInterface.LoginCallback loginCallback) {
    activity.runOnUiThread( new Runnable() {
      @Override
      public void run() {
        // A second login while one is pending gets an Other error, and the first login is left
        // undisturbed.
        if( activeCallback != null ) {
          loginCallback.onError(GpgsLoginInterface.LoginCallback.ErrorType.Other, "There is an active login request.");
        } else {
          activeCallback = loginCallback;
          if (isInitialized()) {
            retrievePlayerId();
          } else {
            // The service has not answered yet, so the request waits for onServiceReady or
            // onServiceNotReady.
            setState(State.RETURN_TO_CALLBACK);
          }
        }
      }
    });
  }

  private void retrievePlayerId() {
    // With NO_SERVICE, the login fails at once with SignInFailed.
    if(isServiceReady()) {
      agsClient.getPlayerClient().getLocalPlayer().setCallback(new AGResponseCallback<RequestPlayerResponse>() {
        @Override
        public void onComplete(RequestPlayerResponse requestPlayerResponse) {
          handleRequestPlayerResponse(requestPlayerResponse);
        }
      });
    } else {
      onSignInFailed();
    }
  }

  private void handleRequestPlayerResponse(RequestPlayerResponse response) {
    // A response that arrives with no pending login is dropped.
    if( activeCallback != null ) {
      if (response.isError()) {
        onSignInFailed();
      } else {
        onSignInSucceeded(response);
      }
    }
  }

  private void onSignInFailed() {
    try {
      activeCallback.onError(GpgsLoginInterface.LoginCallback.ErrorType.SignInFailed, "Sign in failed.");
    } finally {
      // Cleared even if the callback throws, so later logins are not rejected as still active.
      activeCallback = null;
    }
  }

  private void onSignInSucceeded(RequestPlayerResponse response) {
    try {
      activeCallback.onSuccess(response.getPlayer().getPlayerId());
    } finally {
      activeCallback = null;
    }
  }

  private void setState(State state) {
    this.state = state;
  }

  private boolean isInitialized() {
    // True once the service has answered, whether or not it is available.
    return state == State.SERVICE_READY || state == State.NO_SERVICE;
  }

  private boolean isServiceReady() {
    return state == State.SERVICE_READY;
  }

  private boolean isReturnToCallbackRequired() {
    return state == State.RETURN_TO_CALLBACK;
  }

  public void onResume() {
    // The service is started until it answers: from IDLE, or after a login was deferred (which
    // may come before the first onResume). Any other state means it has already answered.
    if(isReadyToStart()) {
      startService();
    }
  }

  private boolean isReadyToStart() {
    return state == State.IDLE || state == State.RETURN_TO_CALLBACK;
  }
}
