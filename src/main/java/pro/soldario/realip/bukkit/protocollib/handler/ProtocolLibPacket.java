/*
 * Adapts a ProtocolLib packet container to PacketProvider by reading and writing its first string
 * field in place, so changes take effect on the packet being processed.
 */
package pro.soldario.realip.bukkit.protocollib.handler;

import com.comphenix.protocol.events.PacketContainer;

import pro.soldario.realip.provider.PacketProvider;

public class ProtocolLibPacket implements PacketProvider {
    private final PacketContainer packet;

    public ProtocolLibPacket(PacketContainer packet) {
        this.packet = packet;
    }

    @Override
    public String getPayloadString() {
        return packet.getStrings().read(0);
    }

    @Override
    public void setPacketHostname(String hostname) {
        packet.getStrings().write(0, hostname);
    }
}
