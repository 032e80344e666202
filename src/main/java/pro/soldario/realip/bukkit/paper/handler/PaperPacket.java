/*
 * Presents Paper's handshake event as a packet: the payload is the handshake string exactly as the
 * client sent it, and a new hostname is written into the event for Paper to use instead.
 */
package pro.soldario.realip.bukkit.paper.handler;

import com.destroystokyo.paper.event.player.PlayerHandshakeEvent;

import pro.soldario.realip.provider.PacketProvider;

public class PaperPacket implements PacketProvider {
    private final PlayerHandshakeEvent event;

    public PaperPacket(PlayerHandshakeEvent event) {
        this.event = event;
    }

    @Override
    public String getPayloadString() {
        return event.getOriginalHandshake();
    }

    @Override
    public void setPacketHostname(String hostname) {
        event.setServerHostname(hostname);
        // Paper only uses what the event holds when it is left uncancelled
        event.setCancelled(false);
    }
}
