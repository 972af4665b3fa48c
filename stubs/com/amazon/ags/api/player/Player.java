/* Stand-in for Amazon GameCircle's player. */
package com.amazon.ags.api.player;

public class Player {
    private final String playerId;

    Player(String playerId) {
        this.playerId = playerId;
    }

    public String getPlayerId() {
        return playerId;
    }
}
