// Stands in for the Minecraft server's Bukkit API: an event that a player's action fires.
package org.bukkit.event;

import org.bukkit.entity.Player;

public abstract class Event {
    private final Player player;
    private boolean cancelled;

    protected Event(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Every event here can be cancelled; Bukkit's join and quit events cannot.
     */
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
