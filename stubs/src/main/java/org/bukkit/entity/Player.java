// Stand-in for the Bukkit API's Player (Bukkit is not served): the members that the plug-in calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;

public interface Player {
    InetSocketAddress getAddress();
}
