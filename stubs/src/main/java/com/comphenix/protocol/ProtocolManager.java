// Stand-in for ProtocolLib's ProtocolManager (ProtocolLib runs only inside a Minecraft server).
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketListener;

public interface ProtocolManager {
    void addPacketListener(PacketListener listener);
}
