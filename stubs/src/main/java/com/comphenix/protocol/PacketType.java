// Stand-in for ProtocolLib's PacketType (ProtocolLib runs only inside a Minecraft server): the handshake packet's type.
package com.comphenix.protocol;

public class PacketType {
    public static class Handshake {
        public static class Client {
            public static final PacketType SET_PROTOCOL = new PacketType();
        }
    }
}
