/*
 * Proxy plugin entry point that keeps a list of blocked commands: either one global list or one
 * list per backend server, chosen by the perServer key in config.yml. onEnable stores the static
 * instance before it loads the lists and registers the chat listener and the four commands,
 * because each of those objects reads getInstance in a field initializer when it is constructed.
 * loadCmds reads both YAML files and fills the lists. The command classes then change the returned
 * lists in place and save them, and onDisable writes them back through saveCmds.
 */
package me.velrador.cmd;

import java.util.ArrayList;
import java.util.List;

import me.velrador.cmd.Commands.AddCommand;
import me.velrador.cmd.Commands.BlockedCommand;
import me.velrador.cmd.Commands.ListCommand;
import me.velrador.cmd.Commands.ReloadCommand;
import me.velrador.cmd.Commands.RemoveCommand;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;

public class CmdBlock extends Plugin {

    /**
     * Set in onEnable and cleared in onDisable, so getInstance returns null outside that window.
     */
    private static CmdBlock plugin;
    private List<String> blockedCmd;
    private MRConfig config;
    private MRConfig globalConf;
    private perServerConfig serverConfig;
    private boolean perServer = false;

    @Override
    public void onEnable() {
        plugin = this;

        loadCmds();
        ProxyServer.getInstance().getPluginManager().registerListener(this, new BlockedCommand());
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new AddCommand());
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new ListCommand());
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new ReloadCommand());
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new RemoveCommand());
    }

    @Override
    public void onDisable() {
        plugin = null;
        saveCmds();
    }

    public void loadCmds() {
        // The MRConfig wrappers are built once and kept across reloads. Each one copies its
        // bundled default file into the data folder when it is missing, for example commands.yml
        // from server.yml.
        if(config == null){
            config = new MRConfig(this, "config", "config");
        }
        if(globalConf == null){
            globalConf = new MRConfig(this, "commands", "server");
        }

        // A missing perServer key is written as false, so the file carries the switch after the
        // first load.
        if(config.getConfig().get("perServer") == null){
            config.getConfig().set("perServer", false);
            config.saveConfig();
        }

        perServer = config.getConfig().getBoolean("perServer");

        // A fresh perServerConfig drops any cached per-server lists, so a reload re-reads every
        // server file.
        if(perServer){
            serverConfig = new perServerConfig(this);
            loadPerServerCmds();
        }
        // The global list is loaded in both modes, because /blist shows it. getGlobalCmd returns
        // this same list object, and the add and remove commands mutate it in place.
        if(globalConf.getConfig().getStringList("Commands") == null){
            blockedCmd = new ArrayList<>();
        } else {
            blockedCmd = globalConf.getConfig().getStringList("Commands");
        }
    }

    public void loadPerServerCmds(){
        // Only servers registered with the proxy are loaded here, each re-read from its file. Any
        // other name gets an empty list, created lazily by getConfig.
        for(String server : getProxy().getServers().keySet()){
            serverConfig.reloadConfig(server).createList();
        }
    }

    public void saveCmds() {
        // In global mode the in-memory list is written over the Commands key of commands.yml. In
        // per-server mode each registered server's list is saved to its own file instead.
        if(!perServer) {
            this.globalConf.getConfig().set("Commands", blockedCmd);
            this.globalConf.saveConfig();
        }

        if(perServer) {
            for (String server : getProxy().getServers().keySet()) {
                serverConfig.getConfig(server).save();
            }
        }

        // saveConfig writes the object loaded by the latest getConfig call, so config.yml is
        // rewritten as it was last read.
        this.config.saveConfig();
    }

    public boolean getPerServer(){
        return perServer;
    }

    public List<String> getServerCmds(String server){
        // Creates an empty entry for an unknown server name, and the returned list is the one that
        // Config.save persists. Needs serverConfig, which stays null until loadCmds has run with
        // perServer true.
        return serverConfig.getConfig(server).getCmds();
    }

    public perServerConfig.Config getServerConfig(String server){
        return serverConfig.getConfig(server);
    }

    public Configuration getGlobalConfig(){
        return globalConf.getConfig();
    }

    public MRConfig getGlobalConfigClass(){
        return globalConf;
    }

    public List<String> getGlobalCmd(){
        return blockedCmd;
    }

    public static CmdBlock getInstance(){
        return plugin;
    }
}
