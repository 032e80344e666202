// Stand-in for ProtocolLib's PacketContainer (ProtocolLib runs only inside a Minecraft server): a packet's strings.
package com.comphenix.protocol.events;

import com.comphenix.protocol.reflect.StructureModifier;

public class PacketContainer {
    private final StructureModifier<String> strings = new StructureModifier<>();

    public StructureModifier<String> getStrings() {
        return strings;
    }
}
