// Stand-in for the Bukkit API's Plugin (Bukkit is not served).
package org.bukkit.plugin;

public interface Plugin {
}
