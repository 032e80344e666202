// Stand-in for the BungeeCord proxy (the proxy is not served; its API is, and is used for real): a ProxyServer whose
// real PluginManager detects, loads and enables the plug-in jar from its plugins folder by bungee.yml, and which then
// reads the console, a line each (see the README):
//   connect <client-ip> <host field>   a client's handshake (\0 for a NUL); prints "accepted <address> <host>",
//                                      what the proxy goes on with, or "disconnected: <message>"
//   [guest] /<command> [args]          a command from the console, or from a player without permissions
//   stop                               disables the plug-in and exits
// Members that neither the API nor the plug-in calls are one line.
package standin;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerHandshakeEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.connection.InitialHandler;
import net.md_5.bungee.netty.ChannelWrapper;
import net.md_5.bungee.protocol.packet.Handshake;

public class BungeeProxy extends ProxyServer implements Host {
    private final Logger logger = Logger.getLogger("BungeeCord");
    private final File pluginsFolder;
    private final PluginManager pluginManager = new PluginManager(this);
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final TaskScheduler scheduler = new Scheduler();
    private final CommandSender console = new Sender(true);

    public BungeeProxy(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        if (getInstance() == null) {
            // the API logs through the first proxy of the JVM
            setInstance(this);
        }
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    public static void main(String[] args) throws Exception {
        Host.console(new BungeeProxy(new File("plugins")));
    }

    @Override
    public String run(String line) {
        String[] words = line.split(" ", 3);
        if (words[0].equals("connect") && words.length > 1) {
            ChannelWrapper ch = new ChannelWrapper(new InetSocketAddress(words[1], 50000));
            InitialHandler connection = new InitialHandler(ch);
            Handshake handshake = new Handshake(767, words.length > 2 ? words[2].replace("\\0", "\0") : "", 25565, 2);
            pluginManager.callEvent(new PlayerHandshakeEvent(connection, handshake));
            return connection.isConnected()
                    ? "accepted " + connection.getAddress().getAddress().getHostAddress() + " " + handshake.getHost().replace("\0", "\\0")
                    : "disconnected: " + ch.getClosePacket();
        }
        boolean guest = words[0].equals("guest");
        String command = guest ? line.substring(line.indexOf(' ') + 1) : line;
        Sender sender = new Sender(!guest);
        if (!command.startsWith("/") || !pluginManager.dispatchCommand(sender, command.substring(1))) {
            return "Unknown command.";
        }
        return sender.out.toString().trim();
    }

    @Override
    public void close() {
        stop();
    }

    /**
     * The reason is ignored here, whereas BungeeCord kicks each connected player with it before
     * shutting down.
     */
    @Override
    public void stop(String reason) {
        // Only onDisable is called here, whereas BungeeCord also cancels each plug-in's scheduled
        // tasks.
        pluginManager.getPlugins().forEach(Plugin::onDisable);
        timer.shutdownNow();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ProxyConfig getConfig() {
        // the proxy's settings, every one of them off
        return (ProxyConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ProxyConfig.class},
                (config, method, args) -> method.getReturnType() == boolean.class ? false : null);
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override public void stop() { stop(null); }
    @Override public String getName() { return "BungeeCord"; }
    @Override public String getVersion() { return "stand-in"; }
    /**
     * Gives the key back untranslated and drops the arguments, whereas BungeeCord looks the key up
     * in its message bundle and formats the arguments in.
     */
    @Override public String getTranslation(String name, Object... args) { return name; }
    @Override public Collection<ProxiedPlayer> getPlayers() { return List.of(); }
    @Override public ProxiedPlayer getPlayer(String name) { return null; }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { return null; }
    @Override public Map<String, ServerInfo> getServers() { return Map.of(); }
    @Override public ServerInfo getServerInfo(String name) { return null; }
    @Override public ConfigurationAdapter getConfigurationAdapter() { return null; }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { }
    @Override public ReconnectHandler getReconnectHandler() { return null; }
    @Override public void setReconnectHandler(ReconnectHandler handler) { }
    @Override public void registerChannel(String channel) { }
    @Override public void unregisterChannel(String channel) { }
    @Override public Collection<String> getChannels() { return List.of(); }
    /**
     * Fixed values, whereas BungeeCord reports the range of versions it supports.
     */
    @Override public String getGameVersion() { return "1.21"; }
    @Override public int getProtocolVersion() { return 767; }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return null; }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return null; }
    @Override public int getOnlineCount() { return 0; }
    @Override public void broadcast(String message) { }
    @Override public void broadcast(BaseComponent... message) { }
    @Override public void broadcast(BaseComponent message) { }
    @Override public Collection<String> getDisabledCommands() { return List.of(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) { return List.of(); }
    @Override public Title createTitle() { return null; }
    @Override public Unsafe unsafe() { return null; }

    /**
     * Every plug-in's tasks run on the one timer thread, whereas BungeeCord runs each task on its
     * owner's executor.
     */
    private class Scheduler implements TaskScheduler {
        @Override
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
            return new Task(owner, task, timer.schedule(task, delay, unit));
        }

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
            return new Task(owner, task, timer.scheduleAtFixedRate(task, delay, period, unit));
        }

        @Override public ScheduledTask runAsync(Plugin owner, Runnable task) { return schedule(owner, task, 0, TimeUnit.SECONDS); }
        /**
         * Cancels nothing, and cancel(Plugin) cancels nothing and returns 0, whereas BungeeCord
         * cancels the task with that id, or all of the plug-in's tasks and returns their count.
         */
        @Override public void cancel(int id) { }
        @Override public void cancel(ScheduledTask task) { task.cancel(); }
        @Override public int cancel(Plugin owner) { return 0; }
        @Override public TaskScheduler.Unsafe unsafe() { return null; }
    }

    private record Task(Plugin getOwner, Runnable getTask, Future<?> future) implements ScheduledTask {
        /**
         * Every task has id 0, unlike BungeeCord, which numbers its tasks.
         */
        @Override public int getId() { return 0; }
        @Override public void cancel() { future.cancel(false); }
    }

    // The console, which has every permission, or a player without any; it keeps what is sent to it.
    private static class Sender implements CommandSender {
        private final boolean console;
        private final StringBuilder out = new StringBuilder();

        Sender(boolean console) {
            this.console = console;
        }

        @Override
        public void sendMessage(String message) {
            out.append(message.replaceAll("\u00a7.", "")).append('\n');
        }

        @Override
        public void sendMessage(BaseComponent message) {
            sendMessage(message.toLegacyText());
        }

        @Override
        public boolean hasPermission(String permission) {
            return console;
        }

        @Override public String getName() { return console ? "CONSOLE" : "guest"; }
        @Override public void sendMessages(String... messages) { List.of(messages).forEach(this::sendMessage); }
        @Override public void sendMessage(BaseComponent... message) { sendMessage(BaseComponent.toLegacyText(message)); }
        @Override public Collection<String> getGroups() { return List.of(); }
        @Override public void addGroups(String... groups) { }
        @Override public void removeGroups(String... groups) { }
        @Override public void setPermission(String permission, boolean value) { }
        @Override public Collection<String> getPermissions() { return List.of(); }
    }
}
