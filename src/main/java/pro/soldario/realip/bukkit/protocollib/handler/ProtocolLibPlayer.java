/*
 * Presents a ProtocolLib player, one that stands for a client before login, as a connecting
 * client. Its IP is read from the player's address, while replacing that address and disconnecting
 * both go through the connection's injector.
 */
package pro.soldario.realip.bukkit.protocollib.handler;

import com.comphenix.protocol.injector.temporary.TemporaryPlayerFactory;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.bukkit.entity.Player;

import pro.soldario.realip.provider.PlayerProvider;

public class ProtocolLibPlayer implements PlayerProvider {
    private final Player player;

    public ProtocolLibPlayer(Player player) {
        this.player = player;
    }

    @Override
    public String getIP() {
        // Text form without the port, such as 203.0.113.9.
        return player.getAddress().getAddress().getHostAddress();
    }

    @Override
    public void setIP(InetSocketAddress ip) {
        try {
            Object injector = TemporaryPlayerFactory.getInjectorFromPlayer(player);
            // The injector's runtime class must declare networkManager itself; a missing field
            // ends as the IllegalStateException below.
            Field networkManagerField = injector.getClass().getDeclaredField("networkManager");
            networkManagerField.setAccessible(true);
            Object networkManager = networkManagerField.get(injector);

            // Only fields declared in the network manager's own class whose type is exactly
            // SocketAddress are searched, and the first one found takes the new address.
            for (Field field : networkManager.getClass().getDeclaredFields()) {
                if (field.getType() == SocketAddress.class) {
                    field.setAccessible(true);
                    field.set(networkManager, ip);
                    return;
                }
            }
            throw new NoSuchFieldException("SocketAddress in " + networkManager.getClass().getName());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to set the address of " + player.getAddress(), e);
        }
    }

    @Override
    public void disconnect() {
        TemporaryPlayerFactory.getInjectorFromPlayer(player).disconnect("Connection failed.");
    }
}
