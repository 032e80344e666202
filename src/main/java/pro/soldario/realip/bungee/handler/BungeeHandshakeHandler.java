/*
 * Listens for BungeeCord's handshake event and passes it to the plug-in's shared packet handler,
 * wrapping the handshake packet and the pending connection it arrived on; the wrappers act on
 * those objects directly.
 */
package pro.soldario.realip.bungee.handler;

import net.md_5.bungee.api.event.PlayerHandshakeEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import pro.soldario.realip.bungee.SoldaRioBungee;

public class BungeeHandshakeHandler implements Listener {
    private final SoldaRioBungee plugin;

    public BungeeHandshakeHandler(SoldaRioBungee plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onHandshake(PlayerHandshakeEvent event) {
        plugin.getPacketHandler().handleHandshake(new BungeePacket(event.getHandshake()), new BungeePlayer(event.getConnection()));
    }
}
