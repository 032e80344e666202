/*
 * Plugin entry point that holds the settings and the allowed CIDR list read by the handshake
 * handler, and hooks that handler into the server. On enable it loads the config, fetches more
 * filter addresses over HTTP and schedules an hourly refresh. It then registers a Paper handshake
 * listener or else a ProtocolLib hook, and disables itself if neither works. The allowed list is
 * the config entries followed by the fetched ones. The synchronized loadConfig and fetchFilterIPs
 * build it from the shared configCIDRs and publish it through a volatile field, so readers never
 * see it half-built.
 */
package pro.soldario.realip.bukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

import pro.soldario.realip.SoldaRioPacketHandler;
import pro.soldario.realip.util.validation.cidr.CIDRMatcher;

public class SoldaRioBukkit extends JavaPlugin {
    /**
     * The system property soldario.filter-ips-api can override this endpoint; it is read once,
     * when the class loads.
     */
    private static final String FILTER_IPS_API = System.getProperty("soldario.filter-ips-api", "https://filter-service.example/api/filter-ips");

    private boolean debug = false;
    /**
     * These defaults hold until loadConfig runs and match the defaults it passes to getBoolean.
     */
    private boolean onlyProxy = true;
    private boolean velocityMode = false;
    private boolean logBlocked = true;
    /**
     * Always replaced as a whole and never changed in place, so handshake threads iterate a stable
     * list; configCIDRs is the mutable source it is rebuilt from.
     */
    private volatile List<CIDRMatcher> allowedCIDRs = new ArrayList<>();
    private final List<CIDRMatcher> configCIDRs = new ArrayList<>();
    private SoldaRioPacketHandler packetHandler;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        loadConfig();

        // The first fetch runs synchronously during enable, so the API entries are loaded before
        // any handler is registered; a slow endpoint can hold startup for the connect and read
        // timeouts.
        fetchFilterIPs();

        // Refresh the filter IPs every hour (20 ticks per second)
        long hourTicks = 20 * 60 * 60;
        // 20 × 60 × 60 = 72000 ticks. The initial delay equals the period, so the first refresh
        // comes an hour after enable. It runs off the main thread, so it can overlap a reload,
        // which the synchronized methods serialize.
        getServer().getScheduler().runTaskTimerAsynchronously(this, this::fetchFilterIPs, hourTicks, hourTicks);

        packetHandler = new SoldaRioPacketHandler(this);

        // Paper's handshake event is tried first. Handler classes are loaded by name, so Paper or
        // ProtocolLib classes are touched only on the path taken, and a failure falls through to
        // the next option.
        if (hasPaperEvent()) {
            try {
                Class<?> handlerClass = Class.forName("pro.soldario.realip.bukkit.paper.handler.PaperHandshakeHandler");
                Object handler = handlerClass.getConstructor(SoldaRioBukkit.class).newInstance(this);
                getServer().getPluginManager().registerEvents((Listener) handler, this);
                getLogger().info("SoldaRio RealIP enabled (Paper native mode)");
                return;
            } catch (Exception e) {
                getLogger().warning("Failed to use Paper handler: " + e.getMessage());
                if (debug) {
                    e.printStackTrace();
                }
            }
        }

        if (getServer().getPluginManager().getPlugin("ProtocolLib") != null) {
            try {
                Class<?> loaderClass = Class.forName("pro.soldario.realip.bukkit.protocollib.ProtocolLibLoader");
                loaderClass.getMethod("register", SoldaRioBukkit.class).invoke(null, this);
                getLogger().info("SoldaRio RealIP enabled (ProtocolLib mode)");
                return;
            } catch (Exception e) {
                getLogger().warning("Failed to use ProtocolLib handler: " + e.getMessage());
                if (debug) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only when both paths were unavailable or threw.
        getLogger().severe("No handler available! Install Paper or ProtocolLib.");
        getServer().getPluginManager().disablePlugin(this);
    }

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
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators, so an entry broken across lines is
                    // glued back together.
                    response.append(line);
                }
            }

            String json = response.toString().trim();
            if (json.startsWith("[") && json.endsWith("]")) {
                json = json.substring(1, json.length() - 1);
                String[] ips = json.split(",");

                for (String ip : ips) {
                    ip = ip.trim().replace("\"", "");
                    // Entries containing a colon, such as IPv6 addresses, are skipped; an invalid
                    // entry is logged and the rest still load.
                    if (!ip.isEmpty() && !ip.contains(":")) {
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
            }

        } catch (Exception e) {
            getLogger().warning("Failed to fetch filter IPs from API: " + e.getMessage());
            return;
        }

        // Config entries first, then API entries; the list is fully built before the single
        // volatile write.
        List<CIDRMatcher> next = new ArrayList<>(configCIDRs.size() + apiList.size());
        next.addAll(configCIDRs);
        next.addAll(apiList);
        allowedCIDRs = next;

        getLogger().info("Loaded " + apiList.size() + " filter IPs from SoldaRio API");
    }

    private boolean hasPaperEvent() {
        try {
            Class.forName("com.destroystokyo.paper.event.player.PlayerHandshakeEvent");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Also resets allowedCIDRs to the config entries alone, dropping API entries until the next
     * successful fetch; the reload command follows it with fetchFilterIPs to restore them.
     */
    private synchronized void loadConfig() {
        reloadConfig();

        debug = getConfig().getBoolean("debug-mode", false);
        onlyProxy = getConfig().getBoolean("only-allow-proxy-connections", true);
        velocityMode = getConfig().getBoolean("velocity-mode", false);
        logBlocked = getConfig().getBoolean("log-blocked-connections", true);

        configCIDRs.clear();
        List<String> ips = getConfig().getStringList("allowed-filter-ips");

        for (String ip : ips) {
            try {
                String trimmed = ip.trim();
                if (!trimmed.isEmpty()) {
                    String cidr = trimmed.contains("/") ? trimmed : trimmed + "/32";
                    configCIDRs.add(CIDRMatcher.create(cidr));
                    if (debug) {
                        getLogger().info("Added CIDR: " + cidr);
                    }
                }
            } catch (Exception e) {
                getLogger().warning("Invalid CIDR/IP in config: " + ip + " - " + e.getMessage());
            }
        }

        allowedCIDRs = new ArrayList<>(configCIDRs);

        getLogger().info("Config loaded: debug=" + debug + ", onlyProxy=" + onlyProxy +
                ", velocityMode=" + velocityMode + ", logBlocked=" + logBlocked +
                ", allowedCIDRs=" + configCIDRs.size());
    }

    @Override
    public void onDisable() {
        getLogger().info("SoldaRio RealIP disabled");
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isOnlyProxy() {
        return onlyProxy;
    }

    public boolean isVelocityMode() {
        return velocityMode;
    }

    public boolean isLogBlocked() {
        return logBlocked;
    }

    public List<CIDRMatcher> getAllowedCIDRs() {
        return allowedCIDRs;
    }

    public SoldaRioPacketHandler getPacketHandler() {
        return packetHandler;
    }

    /**
     * Same first-match test as the handler's string check, but on an already parsed address; an
     * empty list allows nothing.
     */
    public boolean isAllowedIP(InetAddress address) {
        if (allowedCIDRs.isEmpty()) {
            return false;
        }

        for (CIDRMatcher cidr : allowedCIDRs) {
            if (cidr.match(address)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every subcommand, even the bare version message, needs soldario.admin. Every branch
        // returns true, so Bukkit never prints the command's usage text.
        if (!sender.hasPermission("soldario.admin")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(ChatColor.GOLD + "SoldaRio RealIP v" + getDescription().getVersion());
            sender.sendMessage(ChatColor.GRAY + "Usage: /mgrealip <reload|status>");
            return true;
        }

        String subCommand = args[0].toLowerCase();

        if (subCommand.equals("reload")) {
            sender.sendMessage(ChatColor.YELLOW + "Reloading SoldaRio RealIP configuration...");
            // If the fetch fails here, the count below covers only the config entries.
            loadConfig();
            fetchFilterIPs();
            sender.sendMessage(ChatColor.GREEN + "Configuration reloaded successfully!");
            sender.sendMessage(ChatColor.GRAY + "Loaded " + allowedCIDRs.size() + " filter IPs/CIDRs");
            return true;
        }

        if (subCommand.equals("status")) {
            sender.sendMessage(ChatColor.GOLD + "=== SoldaRio RealIP Status ===");
            sender.sendMessage(ChatColor.GRAY + "Version: " + ChatColor.WHITE + getDescription().getVersion());
            sender.sendMessage(ChatColor.GRAY + "Debug mode: " + (debug ? ChatColor.GREEN + "enabled" : ChatColor.RED + "disabled"));
            sender.sendMessage(ChatColor.GRAY + "Only proxy: " + (onlyProxy ? ChatColor.GREEN + "enabled" : ChatColor.RED + "disabled"));
            sender.sendMessage(ChatColor.GRAY + "Velocity mode: " + (velocityMode ? ChatColor.GREEN + "enabled" : ChatColor.RED + "disabled"));
            sender.sendMessage(ChatColor.GRAY + "Log blocked: " + (logBlocked ? ChatColor.GREEN + "enabled" : ChatColor.RED + "disabled"));
            sender.sendMessage(ChatColor.GRAY + "Allowed IPs/CIDRs: " + ChatColor.WHITE + allowedCIDRs.size());

            // The full list of ranges is printed only in debug mode.
            if (debug && !allowedCIDRs.isEmpty()) {
                sender.sendMessage(ChatColor.GRAY + "Filter IPs:");
                for (CIDRMatcher cidr : allowedCIDRs) {
                    sender.sendMessage(ChatColor.GRAY + "  - " + ChatColor.WHITE + cidr.toString());
                }
            }

            return true;
        }

        sender.sendMessage(ChatColor.RED + "Unknown subcommand. Usage: /mgrealip <reload|status>");
        return true;
    }
}
