// Stand-in for BungeeCord's ChannelWrapper (the proxy is not served): a client's channel, which holds the address
// that the proxy goes on with, and what the channel was closed with.
package net.md_5.bungee.netty;

import java.net.SocketAddress;

public class ChannelWrapper {
    private SocketAddress remoteAddress;
    private Object closePacket;

    public ChannelWrapper(SocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(SocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public Object getClosePacket() {
        return closePacket;
    }

    public boolean isClosed() {
        return closePacket != null;
    }

    public void close(Object packet) {
        closePacket = packet;
    }
}
