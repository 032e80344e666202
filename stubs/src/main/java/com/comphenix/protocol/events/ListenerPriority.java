// Stand-in for ProtocolLib's ListenerPriority (ProtocolLib runs only inside a Minecraft server).
package com.comphenix.protocol.events;

public enum ListenerPriority {
    LOWEST
}
