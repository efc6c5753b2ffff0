// Stands in for the Minecraft server's Bukkit API: runs tasks off the server's thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<Thread> tasks = new ArrayList<>();

    /**
     * Bukkit returns a BukkitTask; this stub returns nothing.
     */
    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        Thread thread = new Thread(task, plugin.getDescription().getName() + " task");
        tasks.add(thread);
        thread.start();
    }

    // The console waits for them after each line, so that what they print stays beside it
    public void awaitTasks() throws InterruptedException {
        for (Thread thread : tasks) {
            thread.join();
        }
        tasks.clear();
    }
}
