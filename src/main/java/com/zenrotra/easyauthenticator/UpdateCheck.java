/*
 * Fetches the newest published version on an asynchronous scheduler task and passes the trimmed
 * reply to the consumer. The address is the system property's value if it is set, else the
 * SpigotMC legacy endpoint, with the resource id appended. A failed read is only logged, and the
 * consumer is then not called.
 */
package com.zenrotra.easyauthenticator;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class UpdateCheck {
    // The resource site's update address, before the resource id; the setting points it elsewhere
    public static final String ADDRESS_SETTING = "easyauthenticator.updateUrl";

    private final JavaPlugin plugin;
    private final int resourceId;

    public UpdateCheck(JavaPlugin plugin, int resourceId){
        this.plugin = plugin;
        this.resourceId = resourceId;
    }

    public void getVersion(Consumer<String> consumer){
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String address = System.getProperty(ADDRESS_SETTING, "https://api.spigotmc.org/legacy/update.php?resource=") + resourceId;
            try (InputStream in = new URL(address).openStream()) {
                // The consumer runs on the task's thread, not on the server's main thread.
                consumer.accept(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
            } catch (IOException e) {
                plugin.getLogger().info("Cannot look for updates at " + address + ": " + e.getMessage());
            }
        });
    }
}
