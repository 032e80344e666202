/*
 * Runs the plug-in on a MinecraftServer test host in paper mode and checks which connections pass,
 * how the real address is parsed from the payload, and the commands' replies.
 */
package pro.soldario.realip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pro.soldario.realip.Hosts.FILTER_CONFIG;
import static pro.soldario.realip.Hosts.REAL;
import static pro.soldario.realip.Hosts.REFUSED;
import static pro.soldario.realip.Hosts.SPOOFED;
import static pro.soldario.realip.Hosts.THROUGH_FILTER;

import java.io.File;

import org.junit.jupiter.api.Test;

import standin.MinecraftServer;

class PaperServerIT {
    @Test
    void enableSavesConfigAndHandlesPapersEvent() throws Exception {
        File plugins = Hosts.pluginsFolder(null);
        try (MinecraftServer server = new MinecraftServer("paper", plugins)) {
            assertTrue(new File(plugins, "SoldaRioRealIP/config.yml").isFile());
            // no filter IP known yet (empty config, API unreachable): nothing passes
            assertEquals(REFUSED, server.run(THROUGH_FILTER));
        }
    }

    @Test
    void onlyFilterConnectionsPass() throws Exception {
        try (MinecraftServer server = new MinecraftServer("paper", Hosts.pluginsFolder(FILTER_CONFIG))) {
            // Only filter addresses pass. With a payload the client takes the payload's address,
            // and without one it keeps its own; other addresses are refused with or without a
            // payload.
            assertEquals(REAL, server.run(THROUGH_FILTER));
            assertEquals(REFUSED, server.run("connect 192.0.2.50 mc.example.net"));
            assertEquals(REFUSED, server.run(SPOOFED));
            assertEquals("accepted 203.0.113.9 mc.example.net", server.run("connect 203.0.113.9 mc.example.net"));
        }
    }

    @Test
    void velocityModeRefusesNothing() throws Exception {
        try (MinecraftServer server = new MinecraftServer("paper", Hosts.pluginsFolder(FILTER_CONFIG + "velocity-mode: true\n"))) {
            // velocity-mode drops the filter check: an outside address passes unchanged, and a
            // spoofed payload is still taken as the real address.
            assertEquals("accepted 192.0.2.50 mc.example.net", server.run("connect 192.0.2.50 mc.example.net"));
            assertEquals(REAL, server.run(SPOOFED));
        }
    }

    @Test
    void parsesTheRealAddress() throws Exception {
        try (MinecraftServer server = new MinecraftServer("paper", Hosts.pluginsFolder(FILTER_CONFIG))) {
            // A bracketed IPv6 address comes back in full uncompressed form, and the port may be
            // left out.
            assertEquals("accepted 2001:db8:0:0:0:0:0:1 h", server.run("connect 203.0.113.9 h///[2001:db8::1]:5///1"));
            assertEquals("accepted 198.51.100.7 h", server.run("connect 203.0.113.9 h///198.51.100.7///1"));
            // The \0FML3\0 marker after the payload stays on the hostname.
            assertEquals("accepted 198.51.100.7 h\\0FML3\\0", server.run("connect 203.0.113.9 h///198.51.100.7:5///1\\0FML3\\0"));
            // A port that is not a number, or a malformed IPv6 literal, gets the client refused.
            assertEquals(REFUSED, server.run("connect 203.0.113.9 h///198.51.100.7:port///1"));
            assertEquals(REFUSED, server.run("connect 203.0.113.9 h///[2001:db8::zz]:5///1"));
        }
    }

    @Test
    void commands() throws Exception {
        try (MinecraftServer server = new MinecraftServer("paper", Hosts.pluginsFolder(FILTER_CONFIG + "debug-mode: true\n"))) {
            String status = server.run("/mgrealip status");
            // The status lists each allowed entry on its own indented line.
            assertTrue(status.contains("Allowed IPs/CIDRs: 1") && status.contains("  - 203.0.113.0/24"), status);
            // guest lacks the permission.
            assertEquals("You don't have permission to use this command.", server.run("guest /mgrealip"));
        }
    }
}
