/* Stand-in for Amazon GameCircle's player client. */
package com.amazon.ags.api.player;

import com.amazon.ags.api.AGResponseHandle;

public class PlayerClient {
    private final String playerId;

    public PlayerClient(String playerId) {
        this.playerId = playerId;
    }

    public AGResponseHandle<RequestPlayerResponse> getLocalPlayer() {
        // Always answers with this install's player, whereas GameCircle's real request can come
        // back as an error.
        return new AGResponseHandle<RequestPlayerResponse>(new RequestPlayerResponse(new Player(playerId)));
    }
}
