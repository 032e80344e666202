// Stand-in for the Bukkit API's PluginDescriptionFile (Bukkit is not served): what plugin.yml says that the plug-in reads.
package org.bukkit.plugin;

public final class PluginDescriptionFile {
    private final String version;

    public PluginDescriptionFile(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
