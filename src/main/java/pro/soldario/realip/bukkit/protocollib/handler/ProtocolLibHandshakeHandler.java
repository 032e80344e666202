/*
 * Intercepts client handshake packets at the lowest ProtocolLib priority and routes them by
 * whether a player is attached. With no player, only the hostname is rewritten from what the
 * plugin's packet handler extracts from the payload. With a player, the packet and player are
 * wrapped and the full handshake handling is delegated to the plugin's packet handler.
 */
package pro.soldario.realip.bukkit.protocollib.handler;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import pro.soldario.realip.bukkit.SoldaRioBukkit;

public class ProtocolLibHandshakeHandler extends PacketAdapter {
    private final SoldaRioBukkit plugin;

    public ProtocolLibHandshakeHandler(SoldaRioBukkit plugin) {
        super(plugin, ListenerPriority.LOWEST, PacketType.Handshake.Client.SET_PROTOCOL);
        this.plugin = plugin;
    }

    @Override
    public void onPacketReceiving(PacketEvent e) {
        if (e.getPlayer() == null) {
            ProtocolLibPacket packet = new ProtocolLibPacket(e.getPacket());
            String payload = packet.getPayloadString();
            String hostname = plugin.getPacketHandler().extractHostname(payload);
            // A null result from extractHostname leaves the packet untouched.
            if (hostname != null) {
                packet.setPacketHostname(hostname);
            }
            return;
        }

        ProtocolLibPacket packet = new ProtocolLibPacket(e.getPacket());
        ProtocolLibPlayer player = new ProtocolLibPlayer(e.getPlayer());

        plugin.getPacketHandler().handleHandshake(packet, player);
    }
}
