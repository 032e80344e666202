// Stand-in for ProtocolLib's PacketAdapter (ProtocolLib runs only inside a Minecraft server): a listener and the
// packet types that it receives.
package com.comphenix.protocol.events;

import java.util.List;

import org.bukkit.plugin.Plugin;

import com.comphenix.protocol.PacketType;

public abstract class PacketAdapter implements PacketListener {
    protected final Plugin plugin;
    public final List<PacketType> receivingTypes;

    public PacketAdapter(Plugin plugin, ListenerPriority listenerPriority, PacketType... types) {
        this.plugin = plugin;
        this.receivingTypes = List.of(types);
    }
}
