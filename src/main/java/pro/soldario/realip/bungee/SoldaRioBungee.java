/*
 * BungeeCord plugin entry point that holds the settings and the allowlist of filter CIDRs
 * consulted by BungeePacketHandler. onEnable loads config.yml, fetches the API list, builds the
 * packet handler, registers the listener and command, and schedules an hourly refetch. loadConfig
 * and fetchFilterIPs are both synchronized on the plugin and both rebuild allowedCIDRs from
 * configCIDRs, so config must be loaded before a fetch to merge current entries. The allowlist is
 * replaced by a new list here rather than edited in place.
 */
package pro.soldario.realip.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import pro.soldario.realip.bungee.handler.BungeeHandshakeHandler;
import pro.soldario.realip.util.validation.cidr.CIDRMatcher;

public class SoldaRioBungee extends Plugin {
    private boolean debug = false;
    private boolean onlyProxy = true;
    private boolean logBlocked = true;
    /**
     * Volatile so handshake threads see each whole replacement. An empty list makes every
     * isAllowedIP check fail.
     */
    private volatile List<CIDRMatcher> allowedCIDRs = new ArrayList<>();
    /**
     * Holds config entries only, kept apart so each API refresh can rebuild the allowlist as
     * config entries followed by API entries.
     */
    private final List<CIDRMatcher> configCIDRs = new ArrayList<>();
    /**
     * Read once at class load; the system property soldario.filter-ips-api overrides the built-in
     * endpoint.
     */
    private static final String FILTER_IPS_API = System.getProperty("soldario.filter-ips-api", "https://filter-api.example/api/filter-ips");

    private BungeePacketHandler packetHandler;

    @Override
    public void onEnable() {
        loadConfig();
        // Runs on the enabling thread, so startup can wait for the 5 second connect timeout and
        // then the 5 second read timeout.
        fetchFilterIPs();
        // Created after the lists are filled; until this line getPacketHandler returns null.
        packetHandler = new BungeePacketHandler(this);

        getProxy().getPluginManager().registerListener(this, new BungeeHandshakeHandler(this));
        getProxy().getPluginManager().registerCommand(this, new SoldaRioCommand());
        // First refetch comes one hour after enabling and then every hour on a scheduler thread;
        // synchronization keeps it from overlapping a reload command.
        getProxy()
            .getScheduler()
            .schedule(
                this,
                new Runnable() {
                    public void run() {
                        fetchFilterIPs();
                    }
                },
                1L,
                1L,
                TimeUnit.HOURS
            );
        getLogger().info("SoldaRioRealIP for BungeeCord loaded!");
        if (this.debug) {
            getLogger().info("Debug mode enabled");
            getLogger().info("Only proxy: " + this.onlyProxy);
            getLogger().info("Log blocked: " + this.logBlocked);
            getLogger().info("Allowed CIDRs: " + this.allowedCIDRs.size());
        }
    }

    @Override
    public void onDisable() {
        getLogger().info("SoldaRioRealIP disabled");
    }

    /**
     * Resets allowedCIDRs to config entries only, dropping API entries until the next successful
     * fetch. Any exception stops loading and is logged, and fields assigned before it keep their
     * new values.
     */
    private synchronized void loadConfig() {
        try {
            if (!getDataFolder().exists()) {
                getDataFolder().mkdir();
            }

            File configFile = new File(getDataFolder(), "config.yml");

            // An existing file is never overwritten; the bundled resource is copied, or the
            // built-in default text is written when no resource exists.
            if (!configFile.exists()) {
                try (InputStream in = getResourceAsStream("config.yml")) {
                    if (in != null) {
                        Files.copy(in, configFile.toPath());
                    } else {
                        writeDefaultConfig(configFile);
                    }
                }
            }

            Configuration cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);

            debug = cfg.getBoolean("debug-mode", false);
            onlyProxy = cfg.getBoolean("only-allow-proxy-connections", true);
            logBlocked = cfg.getBoolean("log-blocked-connections", true);

            configCIDRs.clear();
            List<String> ips = cfg.getStringList("allowed-filter-ips");
            for (String ip : ips) {
                try {
                    String trimmed = ip.trim();
                    if (trimmed.isEmpty()) continue;
                    String cidr = trimmed.contains("/") ? trimmed : trimmed + "/32";
                    configCIDRs.add(CIDRMatcher.create(cidr));
                    if (this.debug) {
                        getLogger().info("Added CIDR from config: " + cidr);
                    }
                } catch (Exception e) {
                    getLogger().warning("Invalid CIDR: " + ip);
                }
            }
            this.allowedCIDRs = new ArrayList<>(configCIDRs);

            getLogger().info("Config loaded: debug=" + debug + ", onlyProxy=" + onlyProxy + ", logBlocked=" + logBlocked + ", allowedCIDRs=" + configCIDRs.size());
        } catch (Exception e) {
            getLogger().severe("Failed to load config: " + e.getMessage());
        }
    }

    private void writeDefaultConfig(File configFile) throws IOException {
        String defaultConfig =
            "# SoldaRio RealIP Configuration (BungeeCord)\n" +
            "\n" +
            "# Enable debug logging for troubleshooting\n" +
            "debug-mode: false\n" +
            "\n" +
            "# Only allow connections through SoldaRio proxy\n" +
            "# If true, direct connections are silently dropped (client sees timeout)\n" +
            "only-allow-proxy-connections: true\n" +
            "\n" +
            "# Log blocked connection attempts to console\n" +
            "log-blocked-connections: true\n" +
            "\n" +
            "# Allowed filter IPs \u2014 connections from other IPs are silently dropped\n" +
            "# Supports single IPs and CIDR (e.g. '10.0.0.0/8', '192.168.1.1')\n" +
            "# Current SoldaRio filter IPs: https://filter-api.example/api/filter-ips\n" +
            "# IPs are loaded automatically from the API on startup\n" +
            "allowed-filter-ips: []\n";
        Files.write(configFile.toPath(), defaultConfig.getBytes("UTF-8"));
    }

    /**
     * Any non-200 status or exception returns early without touching allowedCIDRs, so the previous
     * list, including older API entries, stays in force.
     */
    private synchronized void fetchFilterIPs() {
        List<CIDRMatcher> apiList = new ArrayList<>();
        try {
            URL url = new URL(FILTER_IPS_API);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("User-Agent", "SoldaRioRealIP/2.0.6");

            int responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                getLogger().warning("Failed to fetch filter IPs: HTTP " + responseCode);
                return;
            }

            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) response.append(line);
            }

            String json = response.toString().trim();
            if (json.startsWith("[") && json.endsWith("]")) {
                json = json.substring(1, json.length() - 1);
                String[] ips = json.split(",");
                for (String ip : ips) {
                    ip = ip.trim().replace("\"", "");
                    // Entries containing a colon, such as IPv6 addresses, are skipped.
                    if (ip.isEmpty() || ip.contains(":")) continue;
                    try {
                        String cidr = ip.contains("/") ? ip : ip + "/32";
                        apiList.add(CIDRMatcher.create(cidr));
                        if (debug) {
                            getLogger().info("Added filter IP from API: " + cidr);
                        }
                    } catch (Exception e) {
                        getLogger().warning("Invalid filter IP from API: " + ip);
                    }
                }
            }
        } catch (Exception e) {
            getLogger().warning("Failed to fetch filter IPs from API: " + e.getMessage());
            return;
        }

        // Config entries come first, then API entries; duplicates are kept, which only costs extra
        // matches.
        List<CIDRMatcher> next = new ArrayList<>(configCIDRs.size() + apiList.size());
        next.addAll(configCIDRs);
        next.addAll(apiList);
        this.allowedCIDRs = next;
        getLogger().info("Loaded " + apiList.size() + " filter IPs from SoldaRio API");
    }

    public boolean isDebug() {
        return debug;
    }
    public boolean isOnlyProxy() {
        return onlyProxy;
    }
    public boolean isLogBlocked() {
        return logBlocked;
    }
    public List<CIDRMatcher> getAllowedCIDRs() {
        return allowedCIDRs;
    }
    public BungeePacketHandler getPacketHandler() {
        return packetHandler;
    }

    /**
     * Same check as the packet handler's but on an already parsed address; an empty list rejects
     * every address.
     */
    public boolean isAllowedIP(InetAddress address) {
        if (allowedCIDRs.isEmpty()) return false;
        for (CIDRMatcher matcher : allowedCIDRs) {
            if (matcher.match(address)) return true;
        }
        return false;
    }

    /**
     * Registered under mgrealip with two aliases, and the permission soldario.admin is also passed
     * to the base command.
     */
    private class SoldaRioCommand extends Command {
        SoldaRioCommand() {
            super("mgrealip", "soldario.admin", "mineguardrealip", "mgip");
        }

        public void execute(CommandSender sender, String[] args) {
            // Explicit check so a sender without the permission gets a message.
            if (!sender.hasPermission("soldario.admin")) {
                sender.sendMessage(new TextComponent(ChatColor.RED + "You don't have permission."));
                return;
            }

            if (args.length == 0) {
                sender.sendMessage(new TextComponent(ChatColor.GOLD + "SoldaRio RealIP v" + getDescription().getVersion()));
                sender.sendMessage(new TextComponent(ChatColor.GRAY + "Usage: /mgrealip <reload|status>"));
                return;
            }

            // Lowercased so "Reload" and "STATUS" match too.
            String sub = args[0].toLowerCase();
            if (sub.equals("reload")) {
                sender.sendMessage(new TextComponent(ChatColor.YELLOW + "Reloading..."));
                // loadConfig alone would leave only config entries, and the fetch re-adds API
                // entries. If the fetch fails, the allowlist stays config-only until the hourly
                // refresh succeeds.
                loadConfig();
                fetchFilterIPs();
                // The count reflects the list after both steps.
                sender.sendMessage(new TextComponent(ChatColor.GREEN + "Reloaded. Filter IPs: " + allowedCIDRs.size()));
                return;
            }

            if (sub.equals("status")) {
                sender.sendMessage(new TextComponent(ChatColor.GOLD + "=== SoldaRio RealIP (BungeeCord) ==="));
                sender.sendMessage(new TextComponent(ChatColor.GRAY + "Version: " + ChatColor.WHITE + getDescription().getVersion()));
                sender.sendMessage(new TextComponent(ChatColor.GRAY + "Debug: " + (debug ? ChatColor.GREEN + "on" : ChatColor.RED + "off")));
                sender.sendMessage(new TextComponent(ChatColor.GRAY + "Only proxy: " + (onlyProxy ? ChatColor.GREEN + "on" : ChatColor.RED + "off")));
                sender.sendMessage(new TextComponent(ChatColor.GRAY + "Log blocked: " + (logBlocked ? ChatColor.GREEN + "on" : ChatColor.RED + "off")));
                sender.sendMessage(new TextComponent(ChatColor.GRAY + "Allowed IPs/CIDRs: " + ChatColor.WHITE + allowedCIDRs.size()));
                return;
            }

            sender.sendMessage(new TextComponent(ChatColor.RED + "Unknown subcommand. Usage: /mgrealip <reload|status>"));
        }
    }
}
