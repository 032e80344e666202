/*
 * Listens for Paper's handshake event and hands it to the plug-in's shared packet handler, wrapped
 * once as the packet and once as the player; both wrappers are built on that same event object.
 */
package pro.soldario.realip.bukkit.paper.handler;

import com.destroystokyo.paper.event.player.PlayerHandshakeEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

import pro.soldario.realip.bukkit.SoldaRioBukkit;

public class PaperHandshakeHandler implements Listener {
    private final SoldaRioBukkit plugin;

    public PaperHandshakeHandler(SoldaRioBukkit plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onHandshake(PlayerHandshakeEvent event) {
        plugin.getPacketHandler().handleHandshake(new PaperPacket(event), new PaperPlayer(event));
    }
}
