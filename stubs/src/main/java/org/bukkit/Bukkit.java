// Stands in for the Minecraft server's Bukkit API: the static way to the running server.
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    /**
     * Each new Server replaces this; Bukkit refuses to set its server twice.
     */
    static Server server;

    public static Player getPlayerExact(String name) {
        return server.players.get(name);
    }

    public static void broadcastMessage(String message) {
        server.players.values().forEach(player -> player.sendMessage(message));
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }
}
