/*
 * Signs the player in to Google Play Games and reports the player id through a callback.
 * initialize must run first to set the activity and sign-in client. login then stores the callback
 * and launches the sign-in screen. The host Activity forwards its result to onActivityResult,
 * which gets the account, attaches the popup view and looks up the current player asynchronously.
 * activeCallback is shared by these steps and permits one pending login at a time.
 */
package net.renroria.guestauthentication.gpgs.login;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import net.renroria.guestauthentication.GpgsLoginInterface;

public class GpgsLogin implements GpgsLoginInterface {

    /**
     * Request code matching the sign-in screen's result back to this class; onActivityResult
     * ignores results with any other code.
     */
    private static final int RC_SIGN_IN = 9001;

    private GoogleSignInClient googleSignInClient;
    private Activity activity;
    private View viewForGamePopups;
    /**
     * Non-null from the moment login accepts a request until its success or error is delivered;
     * while set, further login calls are refused.
     */
    private LoginCallback activeCallback;

    public void initialize(Activity activity, View viewForGamePopups) {
        this.activity = activity;
        this.viewForGamePopups = viewForGamePopups;
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build();
        googleSignInClient = GoogleSignIn.getClient(activity, googleSignInOptions);
    }

    /**
     * The host Activity must call this from its own onActivityResult, because
     * startActivityForResult delivers the sign-in outcome there.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            try {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                // getResult throws ApiException when sign-in failed or was cancelled; the catch
                // then reports SignInFailed and clears the callback so a new login can start.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                setViewForGamePopups(account);
                onConnected(account);
            } catch (Exception e) {
                if (activeCallback != null) {
                    activeCallback.onError(LoginCallback.ErrorType.SignInFailed, "Sign in failed.");
                    activeCallback = null;
                }
            }
        }
    }

    /**
     * Should be called when signing-in is success
     */
    private void setViewForGamePopups(GoogleSignInAccount googleSignInAccount) {
        // The popup view is optional; if initialize received null, no popup view is set on the
        // games client.
        if (viewForGamePopups != null) {
            GamesClient gamesClient = Games.getGamesClient(activity, googleSignInAccount);
            gamesClient.setViewForPopups(viewForGamePopups);
        }
    }

    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        if (activeCallback != null ) {
            PlayersClient playersClient = Games.getPlayersClient(activity, googleSignInAccount);
            playersClient.getCurrentPlayer()
                    .addOnCompleteListener(new OnCompleteListener<Player>() {
                        @Override
                        public void onComplete(@NonNull Task<Player> task) {
                            // Checked again because the player lookup completes later, on its own
                            // listener.
                            if (activeCallback != null) {
                                if (task.isSuccessful()) {
                                    Player currentPlayer = task.getResult();
                                    activeCallback.onSuccess(currentPlayer.getPlayerId());
                                } else {
                                    activeCallback.onError(LoginCallback.ErrorType.SignInFailed, "Sign in failed.");
                                }
                                // Cleared after either outcome so the next login call is accepted.
                                activeCallback = null;
                            }
                        }
                    });
        }
    }

    public void login(final LoginCallback callback) {
        // A call made while another login is pending fails immediately with Other and leaves the
        // pending callback in place.
        if (activeCallback != null) {
            callback.onError(LoginCallback.ErrorType.Other, "There is an active login request.");
            return;
        }
        activeCallback = callback;
        // The sign-in screen is started on the UI thread, so login may be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(googleSignInClient.getSignInIntent(), RC_SIGN_IN);
            }
        });
    }
}
