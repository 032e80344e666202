package pro.soldario.realip;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

final class Hosts {
    static final String FILTER_CONFIG = "allowed-filter-ips: ['203.0.113.0/24']\n";
    /**
     * The hostname, the client's real address with port, and a number, split by '///'.
     */
    static final String PAYLOAD = "play.example.net///198.51.100.7:41000///1700000000";
    static final String THROUGH_FILTER = "connect 203.0.113.9 " + PAYLOAD;
    static final String SPOOFED = "connect 192.0.2.50 " + PAYLOAD;
    /**
     * A client that passes shows the payload's address and the hostname alone.
     */
    static final String REAL = "accepted 198.51.100.7 play.example.net";
    static final String REFUSED = "disconnected: Connection failed.";

    private Hosts() {
    }

    // A plugins folder with the built jar in it, and the plug-in's config.yml when one is given.
    static File pluginsFolder(String config) throws IOException {
        Path plugins = Files.createTempDirectory("plugins");
        // Needs the plugin.jar system property to point at the built jar.
        Files.copy(Path.of(System.getProperty("plugin.jar")), plugins.resolve("SoldaRioRealIP.jar"));
        if (config != null) {
            writeConfig(plugins.toFile(), config);
        }
        return plugins.toFile();
    }

    static void writeConfig(File plugins, String config) throws IOException {
        // Creates the data folder when it is missing and overwrites any existing config.
        Path file = plugins.toPath().resolve("SoldaRioRealIP/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, config);
    }
}
