/*
 * Runs the built plug-in in a BungeeProxy test host and compares the replies to text commands;
 * each test gets a fresh plugins folder.
 */
package pro.soldario.realip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pro.soldario.realip.Hosts.FILTER_CONFIG;
import static pro.soldario.realip.Hosts.REAL;
import static pro.soldario.realip.Hosts.REFUSED;
import static pro.soldario.realip.Hosts.SPOOFED;
import static pro.soldario.realip.Hosts.THROUGH_FILTER;

import java.io.File;

import org.junit.jupiter.api.Test;

import standin.BungeeProxy;

class BungeeProxyIT {
    @Test
    void enableCopiesConfigAndRegistersListenerAndCommand() throws Exception {
        File plugins = Hosts.pluginsFolder(null);
        try (BungeeProxy proxy = new BungeeProxy(plugins)) {
            assertTrue(new File(plugins, "SoldaRioRealIP/config.yml").isFile());
            // The default config allows no filter address (count 0), so even the filter client is
            // refused.
            assertEquals(REFUSED, proxy.run(THROUGH_FILTER));
            String status = proxy.run("/mgip status");
            assertTrue(status.contains("Version: 2.0.6") && status.contains("Allowed IPs/CIDRs: 0"), status);
            // A sender named guest lacks the permission and gets no status.
            assertFalse(proxy.run("guest /mgip status").contains("Version"));
        }
    }

    @Test
    void spoofedPayloadIsRefusedOnlyWithOnlyProxy() throws Exception {
        File plugins = Hosts.pluginsFolder(FILTER_CONFIG);
        try (BungeeProxy proxy = new BungeeProxy(plugins)) {
            assertEquals(REAL, proxy.run(THROUGH_FILTER));
            assertEquals(REFUSED, proxy.run(SPOOFED));
            // A plain hostname from an outside address is refused too.
            assertEquals(REFUSED, proxy.run("connect 192.0.2.50 mc.example.net"));

            // The config is rewritten and reloaded in place. With the proxy-only rule off, the
            // outside client passes with its own address and the whole payload as its hostname.
            Hosts.writeConfig(plugins, FILTER_CONFIG + "only-allow-proxy-connections: false\n");
            proxy.run("/mgrealip reload");
            assertEquals("accepted 192.0.2.50 " + Hosts.PAYLOAD, proxy.run(SPOOFED));
        }
    }
}
