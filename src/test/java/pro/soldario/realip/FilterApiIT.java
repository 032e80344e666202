/*
 * Checks, on a Paper server and on the Bungee proxy, that entries served by an HTTP filter API
 * join the config's list and are fetched again on reload. A local server on a free port serves a
 * temp JSON file for this.
 */
package pro.soldario.realip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import standin.BungeeProxy;
import standin.FilterApi;
import standin.Host;
import standin.MinecraftServer;

class FilterApiIT {
    /**
     * Any constructor that takes the plugins folder fits, so one check serves both hosts.
     */
    interface HostFactory {
        Host start(File plugins) throws Exception;
    }

    @Test
    void paperServerMergesTheApiList() throws Exception {
        assertMergesTheApiList(plugins -> new MinecraftServer("paper", plugins));
    }

    @Test
    void bungeeProxyMergesTheApiList() throws Exception {
        assertMergesTheApiList(BungeeProxy::new);
    }

    private static void assertMergesTheApiList(HostFactory factory) throws Exception {
        Path list = Files.createTempFile("filter-ips", ".json");
        Files.writeString(list, "[\"198.51.100.1\", \"198.51.100.128/25\", \"2001:db8::1\", \"bogus\"]");
        // Port 0 lets the system pick a free port.
        HttpServer api = FilterApi.start(0, list);
        String defaultApi = System.getProperty("soldario.filter-ips-api");
        System.setProperty("soldario.filter-ips-api", "http://localhost:" + api.getAddress().getPort() + "/api/filter-ips");
        try (Host host = factory.start(Hosts.pluginsFolder(Hosts.FILTER_CONFIG))) {
            // The count is the config's one CIDR plus the API entries kept: 3 here, then 2 with
            // one listed address, then 1 once the file is gone.
            assertStatus(host, "Allowed IPs/CIDRs: 3");
            assertEquals(Hosts.REAL, host.run("connect 198.51.100.200 " + Hosts.PAYLOAD));

            Files.writeString(list, "[\"198.51.100.1\"]");
            host.run("/mgrealip reload");
            assertStatus(host, "Allowed IPs/CIDRs: 2");

            Files.delete(list);
            host.run("/mgrealip reload");
            assertStatus(host, "Allowed IPs/CIDRs: 1");
        } finally {
            System.setProperty("soldario.filter-ips-api", defaultApi);
            api.stop(0);
        }
    }

    private static void assertStatus(Host host, String line) throws Exception {
        String status = host.run("/mgrealip status");
        assertTrue(status.contains(line), status);
    }
}
