// Stands in for the Minecraft server's Bukkit API: an online player, whose messages the console prints.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final String name;
    private final boolean op;
    private final Collection<String> permissions;

    public Player(String name, boolean op, Collection<String> permissions) {
        this.name = name;
        this.op = op;
        this.permissions = permissions;
    }

    public String getName() {
        return name;
    }

    // As an offline-mode server makes it: the same name always gives the same UUID
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public boolean isOp() {
        return op;
    }

    // A node that plugin.yml doesn't declare is given to ops
    @Override
    public boolean hasPermission(String name) {
        return op || permissions.contains(name);
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[" + name + "] " + message);
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {
        public void sendMessage(BaseComponent... components) {
            StringBuilder text = new StringBuilder();
            for (BaseComponent component : components) {
                text.append(component.toPlainText());
                ClickEvent click = component.getClickEvent();
                if (click != null) {
                    // The click is printed as {ACTION value} rather than sent as a clickable
                    // component.
                    text.append(" {").append(click.getAction()).append(' ').append(click.getValue()).append('}');
                }
            }
            Player.this.sendMessage(text.toString());
        }
    }
}
