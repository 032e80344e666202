// Stand-in for ProtocolLib's TemporaryPlayerFactory (ProtocolLib runs only inside a Minecraft server): the player
// that stands for a client before login, and the injector of its connection.
package com.comphenix.protocol.injector.temporary;

import java.net.InetSocketAddress;

import org.bukkit.entity.Player;

import com.comphenix.protocol.injector.netty.Injector;

public class TemporaryPlayerFactory {
    public static Injector getInjectorFromPlayer(Player player) {
        return ((TemporaryPlayer) player).injector();
    }

    public static Player createTemporaryPlayer(Injector injector) {
        return new TemporaryPlayer(injector);
    }

    private record TemporaryPlayer(Injector injector) implements Player {
        @Override
        public InetSocketAddress getAddress() {
            return (InetSocketAddress) injector.getAddress();
        }
    }
}
