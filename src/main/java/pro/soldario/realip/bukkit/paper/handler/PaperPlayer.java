/*
 * Wraps a Paper handshake event as a PlayerProvider. The constructor resolves the connecting
 * address once and caches it, and getIP returns that cached value. setIP writes a new hostname
 * back into the event, and disconnect marks the handshake as failed. The address comes from the
 * event's socket address hostname, then the original one, and only when both are null or empty
 * from a reflective search of the event's fields.
 */
package pro.soldario.realip.bukkit.paper.handler;

import com.destroystokyo.paper.event.player.PlayerHandshakeEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import pro.soldario.realip.provider.PlayerProvider;

public class PaperPlayer implements PlayerProvider {
    private final PlayerHandshakeEvent event;
    private final String sourceIP;

    public PaperPlayer(PlayerHandshakeEvent event) {
        this.event = event;
        // Runs once here, so getIP keeps returning the address seen at construction even after
        // setIP rewrites the event's hostname.
        this.sourceIP = findSourceIP();
    }

    /**
     * Searches two levels deep: each declared field of the event, then each declared field of
     * every non-null value found there. The first InetSocketAddress wins. It returns null when
     * nothing matches, and any reflection exception ends the whole search with null.
     */
    private String findSourceIP() {
        String hostname = event.getSocketAddressHostname();
        if (hostname == null || hostname.isEmpty()) {
            hostname = event.getOriginalSocketAddressHostname();
        }
        if (hostname != null && !hostname.isEmpty()) {
            return hostname;
        }

        try {
            Field[] fields = event.getClass().getDeclaredFields();

            for (Field eventField : fields) {
                eventField.setAccessible(true);
                Object connection = eventField.get(event);
                if (connection == null) continue;

                SocketAddress addr = tryGetAddress(connection);
                if (addr instanceof InetSocketAddress) {
                    return ((InetSocketAddress) addr).getAddress().getHostAddress();
                }

                for (Field connField : connection.getClass().getDeclaredFields()) {
                    connField.setAccessible(true);
                    Object fieldValue = connField.get(connection);
                    if (fieldValue == null) continue;

                    addr = tryGetAddress(fieldValue);
                    if (addr instanceof InetSocketAddress) {
                        return ((InetSocketAddress) addr).getAddress().getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // silently fail
        }

        return null;
    }

    /**
     * Tries remoteAddress, getRemoteAddress and address in that order, using getMethod, so only
     * public methods are found. A result that is not a SocketAddress falls through to the next
     * name for the first two, while the third returns null directly.
     */
    private SocketAddress tryGetAddress(Object obj) {
        if (obj == null) return null;

        try {
            Method m = obj.getClass().getMethod("remoteAddress");
            Object result = m.invoke(obj);
            if (result instanceof SocketAddress) return (SocketAddress) result;
        } catch (Exception e) {}

        try {
            Method m = obj.getClass().getMethod("getRemoteAddress");
            Object result = m.invoke(obj);
            if (result instanceof SocketAddress) return (SocketAddress) result;
        } catch (Exception e) {}

        try {
            Method m = obj.getClass().getMethod("address");
            Object result = m.invoke(obj);
            return result instanceof SocketAddress ? (SocketAddress) result : null;
        } catch (Exception e) {}

        return null;
    }

    public String getIP() {
        return sourceIP;
    }

    public void setIP(InetSocketAddress ip) {
        event.setSocketAddressHostname(ip.getAddress().getHostAddress());
    }

    /**
     * Rejects the connection through the fail flag and message, with cancelled explicitly set to
     * false rather than cancelling the event.
     */
    public void disconnect() {
        event.setCancelled(false);
        event.setFailMessage("Connection failed.");
        event.setFailed(true);
    }
}
