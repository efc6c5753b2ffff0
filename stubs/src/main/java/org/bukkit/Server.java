// Stands in for the Minecraft server's Bukkit API: the host. It loads a plug-in's jar as a server does and,
// as a console, plays the players' part from the lines of standard input (see the README).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    final Map<String, Player> players = new LinkedHashMap<>();
    final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final File folder;
    private JavaPlugin plugin;

    public Server(File folder) {
        this.folder = folder;
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        server.load(new File(args[0]));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            if (!line.isBlank()) {
                server.dispatch(line.trim());
            }
        }
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public void load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(in);
        }
        plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()));
        plugin.onEnable();
    }

    // join NAME [op] [PERMISSION...], chat NAME TEXT, break NAME, place NAME, move NAME, quit NAME
    public void dispatch(String line) throws InterruptedException {
        String[] words = line.split(" +");
        String name = words.length > 1 ? words[1] : "";
        Player player = players.get(name);
        Event event;
        if (words[0].equals("join")) {
            List<String> permissions = new ArrayList<>(Arrays.asList(words).subList(2, words.length));
            player = new Player(name, permissions.remove("op"), permissions);
            players.put(name, player);
            event = fire(new PlayerJoinEvent(player));
        } else if (player == null) {
            System.out.println("Not online: " + line);
            return;
        } else if (words[0].equals("chat") && words.length > 2) {
            event = chat(player, line.split(" +", 3)[2]);
        } else if (words[0].equals("break")) {
            event = fire(new BlockBreakEvent(player));
        } else if (words[0].equals("place")) {
            event = fire(new BlockPlaceEvent(player));
        } else if (words[0].equals("move")) {
            event = fire(new PlayerMoveEvent(player));
        } else if (words[0].equals("quit")) {
            event = fire(new PlayerQuitEvent(player));
            players.remove(name);
        } else {
            System.out.println("Unknown line: " + line);
            return;
        }
        // Waits for asynchronous tasks before printing the result, which a real server doesn't do,
        // so output from a scheduled check comes before this line.
        scheduler.awaitTasks();
        System.out.println(words[0] + " " + name + (event.isCancelled() ? ": cancelled" : ": not cancelled"));
    }

    private Event fire(Event event) {
        pluginManager.callEvent(event);
        return event;
    }

    private Event chat(Player player, String text) {
        if (!text.startsWith("/")) {
            // Fired on the caller's thread here, whereas a server fires this chat event
            // asynchronously.
            Event event = fire(new AsyncPlayerChatEvent(player, text));
            if (!event.isCancelled()) {
                // The sender is left out here, while a server also shows the line to the sender.
                players.values().stream().filter(other -> other != player)
                        .forEach(other -> other.sendMessage("<" + player.getName() + "> " + text));
            }
            return event;
        }
        Event event = fire(new PlayerCommandPreprocessEvent(player));
        String[] words = text.substring(1).split(" +");
        if (event.isCancelled()) {
            return event;
        } else if (!plugin.getDescription().getCommands().containsKey(words[0])) {
            System.out.println("Unknown command: " + words[0]);
        } else {
            try {
                plugin.onCommand(player, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return event;
    }
}
