/*
 * Checks the plug-in on Spigot with ProtocolLib, where handshakes are filtered as packets, and on
 * Spigot alone, where the plug-in disables itself.
 */
package pro.soldario.realip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static pro.soldario.realip.Hosts.FILTER_CONFIG;
import static pro.soldario.realip.Hosts.REAL;
import static pro.soldario.realip.Hosts.REFUSED;
import static pro.soldario.realip.Hosts.THROUGH_FILTER;

import org.junit.jupiter.api.Test;

import standin.MinecraftServer;

class SpigotIT {
    @Test
    void protocolLibMode() throws Exception {
        try (MinecraftServer server = new MinecraftServer("spigot-protocollib", Hosts.pluginsFolder(FILTER_CONFIG))) {
            // The same filter check as on Paper.
            assertEquals(REAL, server.run(THROUGH_FILTER));
            assertEquals(REFUSED, server.run("connect 192.0.2.50 mc.example.net"));
            // no player yet: the hostname alone is cleaned
            assertEquals("accepted - h\\0FML3", server.run("connect - h///198.51.100.7:5///1\\0FML3"));
        }
    }

    @Test
    void spigotAloneDisablesThePlugin() throws Exception {
        try (MinecraftServer server = new MinecraftServer("spigot", Hosts.pluginsFolder(FILTER_CONFIG))) {
            // Once disabled, it leaves the handshake untouched: the filter's own address stays,
            // the whole payload is the hostname, and its command is unknown.
            assertEquals("accepted 203.0.113.9 " + Hosts.PAYLOAD, server.run(THROUGH_FILTER));
            assertEquals("Unknown command.", server.run("/mgrealip"));
        }
    }
}
