/* Stand-in for Amazon GameCircle's player response. */
package com.amazon.ags.api.player;

public class RequestPlayerResponse {
    private final Player player;

    RequestPlayerResponse(Player player) {
        this.player = player;
    }

    public boolean isError() {
        return player == null;
    }

    public Player getPlayer() {
        return player;
    }
}
