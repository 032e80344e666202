// Stand-in for a Minecraft server, Paper or Spigot (the game server is not rebuilt): the host that loads the plug-in
// jar from its plugins folder by plugin.yml, enables it and then reads the console, a line each (see the README):
//   connect <client-ip> <host field>   a client's handshake (\0 for a NUL); prints "accepted <address> <hostname>",
//                                      what the server goes on with, or "disconnected: <message>"
//   [guest] /<command> [args]          a command from the console, or from a player without permissions
//   stop                               disables the plug-in and exits
// Flavours (first argument): paper (Paper's PlayerHandshakeEvent), spigot-protocollib (the handshake packet through
// ProtocolLib's listeners; "-" as the client sends it with no player), spigot (neither).
package standin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;
import com.comphenix.protocol.injector.netty.Injector;
import com.comphenix.protocol.injector.temporary.TemporaryPlayerFactory;
import com.destroystokyo.paper.event.player.PlayerHandshakeEvent;

public class MinecraftServer implements Host, Server, PluginManager, BukkitScheduler {
    private final String flavour;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final Map<Method, Listener> handlers = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> commands;
    private final JavaPlugin plugin;
    private boolean enabled = true;

    @SuppressWarnings("unchecked")
    public MinecraftServer(String flavour, File pluginsFolder) throws Exception {
        this.flavour = flavour;
        ProtocolLibrary.LISTENERS.clear();
        // Only the first jar in the listing is loaded, whereas a real server loads every plug-in
        // jar in the folder.
        File jar = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"))[0];
        // Paper's event class is there on Paper alone
        ClassLoader serverLoader = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("com.destroystokyo.paper.") && !flavour.equals("paper")) {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        };
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, serverLoader);
        Map<String, Object> yml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yml = new Yaml().load(in);
        }
        commands = (Map<String, Map<String, Object>>) yml.get("commands");
        String name = (String) yml.get("name");
        plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getConstructor().newInstance();
        // The description holds only the version, and onLoad is never called, whereas Bukkit
        // builds the description from the whole plugin.yml and calls onLoad before onEnable.
        plugin.init(this, new PluginDescriptionFile(String.valueOf(yml.get("version"))),
                new File(pluginsFolder, name), Logger.getLogger(name));
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        Host.console(new MinecraftServer(args.length > 0 ? args[0] : "paper", new File("plugins")));
    }

    @Override
    public String run(String line) throws Exception {
        String[] words = line.split(" ", 3);
        if (words[0].equals("connect") && words.length > 1) {
            return connect(words[1], words.length > 2 ? words[2].replace("\\0", "\0") : "");
        }
        boolean guest = words[0].equals("guest");
        String[] args = (guest ? line.substring(line.indexOf(' ') + 1) : line).split(" ");
        String label = args[0].startsWith("/") ? args[0].substring(1) : "";
        // Commands are matched by name and alias only, whereas Bukkit also checks the command's
        // plugin.yml permission before it calls onCommand.
        if (!enabled || commands.entrySet().stream().noneMatch(command -> command.getKey().equals(label)
                || ((List<?>) command.getValue().getOrDefault("aliases", List.of())).contains(label))) {
            return "Unknown command.";
        }
        StringBuilder out = new StringBuilder();
        CommandSender sender = new CommandSender() {
            @Override
            public void sendMessage(String message) {
                out.append(message.replaceAll("\u00a7.", "")).append('\n');
            }

            @Override
            public boolean hasPermission(String name) {
                return !guest;
            }
        };
        plugin.onCommand(sender, new Command(), label, Arrays.copyOfRange(args, 1, args.length));
        return out.toString().trim();
    }

    private String connect(String ip, String field) throws Exception {
        if (flavour.equals("paper")) {
            // fired cancelled, as Paper does while its own BungeeCord forwarding is off
            PlayerHandshakeEvent event = new PlayerHandshakeEvent(field, ip, true);
            // Handlers run in registration order, whatever their priority or ignoreCancelled,
            // unlike Bukkit, which orders them by priority and skips cancelled events for
            // ignoreCancelled handlers.
            for (Map.Entry<Method, Listener> handler : handlers.entrySet()) {
                if (handler.getKey().getParameterTypes()[0].isInstance(event)) {
                    handler.getKey().invoke(handler.getValue(), event);
                }
            }
            if (event.isCancelled()) {
                return accepted(ip, field);
            }
            if (event.isFailed()) {
                return "disconnected: " + event.getFailMessage();
            }
            return accepted(Objects.requireNonNullElse(event.getSocketAddressHostname(), ip),
                    Objects.requireNonNullElse(event.getServerHostname(), field));
        }
        Connection connection = new Connection();
        Player player = null;
        if (!ip.equals("-")) {
            connection.address = new InetSocketAddress(ip, 50000);
            player = TemporaryPlayerFactory.createTemporaryPlayer(new ChannelInjector(connection));
        }
        PacketContainer packet = new PacketContainer();
        packet.getStrings().write(0, field);
        // Listeners run in registration order, whereas ProtocolLib orders them by listener
        // priority.
        for (PacketListener listener : ProtocolLibrary.LISTENERS) {
            if (((PacketAdapter) listener).receivingTypes.contains(PacketType.Handshake.Client.SET_PROTOCOL)) {
                listener.onPacketReceiving(new PacketEvent(packet, player));
            }
        }
        if (connection.disconnectMessage != null) {
            return "disconnected: " + connection.disconnectMessage;
        }
        String address = connection.address == null ? "-" : ((InetSocketAddress) connection.address).getAddress().getHostAddress();
        return accepted(address, packet.getStrings().read(0));
    }

    private static String accepted(String address, String hostname) {
        return "accepted " + address + " " + hostname.replace("\0", "\\0");
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Handlers are keyed by method, so a second listener of the same class replaces the first,
        // whereas Bukkit keeps both.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.put(method, listener);
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        // Any other name, the loaded plug-in's own included, gives null, whereas Bukkit returns
        // any loaded plug-in by its name.
        return name.equals("ProtocolLib") && flavour.equals("spigot-protocollib") ? new Plugin() { } : null;
    }

    @Override
    public void disablePlugin(Plugin owner) {
        // The argument is ignored and the one loaded plug-in is disabled, only once, whereas
        // Bukkit disables the plug-in it is given.
        if (enabled) {
            enabled = false;
            handlers.clear();
            ProtocolLibrary.LISTENERS.clear();
            plugin.onDisable();
        }
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin owner, Runnable task, long delay, long period) {
        Future<?> future = timer.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    @Override
    public void close() {
        disablePlugin(plugin);
        timer.shutdownNow();
    }

    // The server's own object for a client's connection: it holds the address that the server goes on with.
    private static class Connection {
        private SocketAddress address;
        private String disconnectMessage;
    }

    // ProtocolLib's injector of a client's channel, wrapping the server's connection as its networkManager.
    private static class ChannelInjector implements Injector {
        private final Connection networkManager;

        ChannelInjector(Connection networkManager) {
            this.networkManager = networkManager;
        }

        @Override
        public SocketAddress getAddress() {
            return networkManager.address;
        }

        @Override
        public void disconnect(String message) {
            networkManager.disconnectMessage = message;
        }
    }
}
