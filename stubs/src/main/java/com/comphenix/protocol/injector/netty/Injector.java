// Stand-in for ProtocolLib's Injector (ProtocolLib runs only inside a Minecraft server): a client's connection.
package com.comphenix.protocol.injector.netty;

import java.net.SocketAddress;

public interface Injector {
    SocketAddress getAddress();

    void disconnect(String message);
}
