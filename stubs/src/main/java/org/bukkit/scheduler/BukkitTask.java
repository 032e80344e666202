// Stand-in for the Bukkit API's BukkitTask (Bukkit is not served).
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
