// Stands in for the Minecraft server's Bukkit API: a class with @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
