// Stand-in for ProtocolLib's PacketListener (ProtocolLib runs only inside a Minecraft server).
package com.comphenix.protocol.events;

public interface PacketListener {
    void onPacketReceiving(PacketEvent event);
}
