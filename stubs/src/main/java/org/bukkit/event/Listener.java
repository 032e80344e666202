// Stand-in for the Bukkit API's Listener (Bukkit is not served).
package org.bukkit.event;

public interface Listener {
}
