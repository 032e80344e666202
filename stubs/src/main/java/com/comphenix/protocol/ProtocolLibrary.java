// Stand-in for ProtocolLib's ProtocolLibrary (ProtocolLib runs only inside a Minecraft server): its manager keeps
// the listeners added to it in LISTENERS, where the server stand-in finds them.
package com.comphenix.protocol;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.comphenix.protocol.events.PacketListener;

public class ProtocolLibrary {
    public static final List<PacketListener> LISTENERS = new CopyOnWriteArrayList<>();

    public static ProtocolManager getProtocolManager() {
        return LISTENERS::add;
    }
}
