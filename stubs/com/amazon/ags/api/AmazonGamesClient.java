/*
 * Stand-in for Amazon GameCircle's client. Its service answers "ready" shortly after initialize
 * (on the main thread, as a bound service would), or "not ready" when a test has set notReady, and
 * the local player is this install's player.
 */
package com.amazon.ags.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.player.PlayerClient;

import java.util.EnumSet;
import java.util.UUID;

public class AmazonGamesClient {
    /** How long the service takes to answer, in milliseconds. */
    public static final long SERVICE_CONNECT_MILLIS = 500;

    /** Set by a test to have the service answer "not ready" with this status. */
    public static AmazonGamesStatus notReady;

    private final PlayerClient playerClient;

    private AmazonGamesClient(String playerId) {
        playerClient = new PlayerClient(playerId);
    }

    public static void initialize(Activity activity, final AmazonGamesCallback callback,
                                  EnumSet<AmazonGamesFeature> features) {
        SharedPreferences prefs = activity.getSharedPreferences("amazon.ags", Context.MODE_PRIVATE);
        String playerId = prefs.getString("player_id", null);
        if (playerId == null) {
            playerId = "amzn1.player." + UUID.randomUUID();
            prefs.edit().putString("player_id", playerId).commit();
        }
        final AmazonGamesClient client = new AmazonGamesClient(playerId);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (notReady != null) {
                    callback.onServiceNotReady(notReady);
                } else {
                    callback.onServiceReady(client);
                }
            }
        }, SERVICE_CONNECT_MILLIS);
    }

    public PlayerClient getPlayerClient() {
        return playerClient;
    }
}
