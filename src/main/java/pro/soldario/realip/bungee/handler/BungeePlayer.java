/*
 * Presents a BungeeCord pending connection as a connecting client: its IP is read from the
 * connection, a new address is set on its channel by reflection, and disconnect sends a fixed
 * message.
 */
package pro.soldario.realip.bungee.handler;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.PendingConnection;

import pro.soldario.realip.provider.PlayerProvider;

public class BungeePlayer implements PlayerProvider {
    private final PendingConnection connection;

    public BungeePlayer(PendingConnection connection) {
        this.connection = connection;
    }

    @Override
    public String getIP() {
        return connection.getAddress().getAddress().getHostAddress();
    }

    @Override
    public void setIP(InetSocketAddress ip) {
        try {
            // The proxy keeps the address in the connection's ChannelWrapper
            Field chField = connection.getClass().getDeclaredField("ch");
            chField.setAccessible(true);
            Object ch = chField.get(connection);
            ch.getClass().getMethod("setRemoteAddress", SocketAddress.class).invoke(ch, ip);
        } catch (ReflectiveOperationException e) {
            // A missing field or method, or an exception thrown inside setRemoteAddress, is
            // rethrown unchecked along with the old address.
            throw new IllegalStateException("Failed to set the address of " + connection.getAddress(), e);
        }
    }

    @Override
    public void disconnect() {
        connection.disconnect(new TextComponent("Connection failed."));
    }
}
