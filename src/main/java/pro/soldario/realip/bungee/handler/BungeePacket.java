/*
 * Presents BungeeCord's handshake packet: the payload is its host field, and setting a hostname
 * overwrites that same field, so a later read returns the new value.
 */
package pro.soldario.realip.bungee.handler;

import net.md_5.bungee.protocol.packet.Handshake;

import pro.soldario.realip.provider.PacketProvider;

public class BungeePacket implements PacketProvider {
    private final Handshake handshake;

    public BungeePacket(Handshake handshake) {
        this.handshake = handshake;
    }

    @Override
    public String getPayloadString() {
        return handshake.getHost();
    }

    @Override
    public void setPacketHostname(String hostname) {
        handshake.setHost(hostname);
    }
}
