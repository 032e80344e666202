// Stand-in for the Bukkit API's CommandSender (Bukkit is not served): the members that the plug-in calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);
}
