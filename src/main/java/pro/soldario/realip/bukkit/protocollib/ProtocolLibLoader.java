/*
 * Adds the handshake handler for the given plugin as a listener on ProtocolLib's global protocol
 * manager; each call adds one more listener.
 */
package pro.soldario.realip.bukkit.protocollib;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;

import pro.soldario.realip.bukkit.SoldaRioBukkit;
import pro.soldario.realip.bukkit.protocollib.handler.ProtocolLibHandshakeHandler;

public class ProtocolLibLoader {
    public static void register(SoldaRioBukkit plugin) {
        ProtocolManager protocolManager = ProtocolLibrary.getProtocolManager();
        protocolManager.addPacketListener(new ProtocolLibHandshakeHandler(plugin));
    }
}
