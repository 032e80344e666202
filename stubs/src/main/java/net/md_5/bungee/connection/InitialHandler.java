// Stand-in for BungeeCord's InitialHandler (the proxy is not served): a client's connection before login, which keeps
// its address in its ChannelWrapper field ch as the real one does. Members beyond address and disconnect are one line.
package net.md_5.bungee.connection;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.netty.ChannelWrapper;

public class InitialHandler implements PendingConnection {
    private final ChannelWrapper ch;

    public InitialHandler(ChannelWrapper ch) {
        this.ch = ch;
    }

    @Override
    public InetSocketAddress getAddress() {
        return (InetSocketAddress) getSocketAddress();
    }

    @Override
    public SocketAddress getSocketAddress() {
        return ch.getRemoteAddress();
    }

    @Override
    public void disconnect(String reason) {
        disconnect(TextComponent.fromLegacy(reason));
    }

    @Override
    public void disconnect(BaseComponent... reason) {
        disconnect(new TextComponent(reason));
    }

    @Override
    public void disconnect(BaseComponent reason) {
        ch.close(reason.toPlainText());
    }

    @Override
    public boolean isConnected() {
        return !ch.isClosed();
    }

    /**
     * These give null, zero or false and the setters do nothing, unlike BungeeCord's
     * InitialHandler, which reports the connection's actual state.
     */
    @Override public Unsafe unsafe() { return null; }
    @Override public String getName() { return null; }
    @Override public int getVersion() { return 0; }
    @Override public InetSocketAddress getVirtualHost() { return null; }
    @Override public ListenerInfo getListener() { return null; }
    @Override public String getUUID() { return null; }
    @Override public UUID getUniqueId() { return null; }
    @Override public void setUniqueId(UUID uuid) { }
    @Override public boolean isOnlineMode() { return false; }
    @Override public void setOnlineMode(boolean onlineMode) { }
    @Override public boolean isLegacy() { return false; }
    @Override public boolean isTransferred() { return false; }
    @Override public CompletableFuture<byte[]> retrieveCookie(String cookie) { return null; }
    @Override public CompletableFuture<byte[]> sendData(String channel, byte[] data) { return null; }
}
