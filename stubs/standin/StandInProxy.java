/*
 * A plain stand-in for the BungeeCord proxy, which no registry serves. It does the proxy's part for
 * this plug-in and no more: it loads the plug-in jars in ./plugins with the API's own PluginManager,
 * knows the backend servers named on its command line, and reads lines from standard input:
 *
 *   grant <player> <permission>   gives that player the permission
 *   <player>@<server> <text>      that player, now on that server, types the text
 *   console <command line>        runs a proxy command as the console, which holds every permission
 *
 * Every message sent to a player or the console prints as "[to <name>] <plain text>". At end of
 * input it disables each plug-in, as the proxy does on shutdown. Members that nothing calls throw
 * UnsupportedOperationException.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

    private final Logger logger = Logger.getLogger("Proxy");
    private final PluginManager pluginManager = new PluginManager(this);
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<String, Server> connections = new HashMap<>();
    private final Map<String, Stand> players = new HashMap<>();
    private final Set<String> granted = new HashSet<>();
    private final CommandSender console = (CommandSender) new Stand(CommandSender.class, "CONSOLE", null).self;
    private final ProxyConfig config = (ProxyConfig) new Stand(ProxyConfig.class, "config", null).self;

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy();
        ProxyServer.setInstance(proxy);
        for(String name : args){
            ServerInfo info = (ServerInfo) proxy.new Stand(ServerInfo.class, name, null).self;
            proxy.servers.put(name, info);
            proxy.connections.put(name, (Server) proxy.new Stand(Server.class, name, info).self);
        }
        proxy.getPluginsFolder().mkdirs();
        proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for(String line = in.readLine(); line != null; line = in.readLine()){
            proxy.read(line);
        }

        for(Plugin plugin : proxy.pluginManager.getPlugins()){
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                proxy.logger.log(Level.WARNING, "Exception disabling plugin " + plugin.getDescription().getName(), t);
            }
        }
    }

    private void read(String line){
        String[] words = line.split(" ", 2);
        String text = words.length > 1 ? words[1] : "";
        String[] who = words[0].split("@", 2);
        if(words[0].equals("grant") && text.contains(" ")){
            granted.add(text);
        } else if(words[0].equals("console")){
            if(!pluginManager.dispatchCommand(console, text)){
                console.sendMessage("Command not found");
            }
        } else if(who.length == 2 && servers.containsKey(who[1])){
            String name = who[0];
            String server = who[1];
            Stand stand = players.computeIfAbsent(name, n -> new Stand(ProxiedPlayer.class, n, null));
            stand.target = connections.get(server);
            ProxiedPlayer player = (ProxiedPlayer) stand.self;

            ChatEvent event = pluginManager.callEvent(new ChatEvent(player, player.getServer(), text));
            if(event.isCancelled()){
                System.out.println("[cancelled] " + text);
            } else if(!event.isCommand() || !pluginManager.dispatchCommand(player, event.getMessage().substring(1))){
                System.out.println("[to " + server + "] " + name + ": " + event.getMessage());
            }
        } else {
            logger.warning("Not understood: " + line);
        }
    }

    /**
     * One player, console, server or backend connection, made from the API's interface: it answers
     * only what the plug-in and the PluginManager ask of it.
     */
    private class Stand implements InvocationHandler {
        private final String name;
        private final Object self;
        // The player's backend connection, or a connection's server
        private Object target;

        private Stand(Class<?> type, String name, Object target){
            this.name = name;
            this.target = target;
            this.self = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args){
            switch(method.getName()){
                case "getName":
                case "toString":
                    return name;
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "getServer":
                case "getInfo":
                    return target;
                case "hasPermission":
                    return self == console || granted.contains(name + " " + args[0]);
                case "isLogCommands":
                    return false;
                case "sendMessage":
                    Object message = args[args.length - 1];
                    if(message instanceof String){
                        message = TextComponent.fromLegacyText((String) message);
                    }
                    if(message instanceof BaseComponent){
                        message = new BaseComponent[]{(BaseComponent) message};
                    }
                    System.out.println("[to " + name + "] " + BaseComponent.toPlainText((BaseComponent[]) message));
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        }
    }

    /**
     * Only the no_permission key gives text here and the arguments are ignored, whereas BungeeCord
     * looks each key up in its message bundle and formats it with the arguments.
     */
    @Override
    public String getTranslation(String name, Object... args) {
        if(name.equals("no_permission")){
            return "You do not have permission to execute this command!";
        }
        throw new UnsupportedOperationException(name);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return servers;
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return servers.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return new File("plugins");
    }

    /**
     * Always empty in this stub, while BungeeCord returns the disabled_commands list from its
     * configuration, which the PluginManager consults before dispatching a command.
     */
    @Override
    public Collection<String> getDisabledCommands() {
        return Collections.emptySet();
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    @Override
    public String getName() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop(String reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TaskScheduler getScheduler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOnlineCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String match) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
