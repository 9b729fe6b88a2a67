/*
 * Loads the blocked-command lists for a BungeeCord proxy plugin. The "perServer" flag in the main
 * config chooses between one global list and one list per backend server. onEnable loads the lists
 * first and then registers one listener and four commands. The static getters return the live list
 * objects, so any change made to those lists is what onDisable writes back to the config files.
 */
package me.velrador.cmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.velrador.cmd.Commands.AddCommand;
import me.velrador.cmd.Commands.BlockedCommand;
import me.velrador.cmd.Commands.ListCommand;
import me.velrador.cmd.Commands.ReloadCommand;
import me.velrador.cmd.Commands.RemoveCommand;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;

public class Main extends Plugin {
	public Main pl;
	private static List<String> blockedCmd;
	private static MRConfig config;
	private static MRConfig globalConf;
	private static perServerConfig serverConfig;
	/**
	 * Stays false until loadCmds reads the config, and it decides whether blockedCmd or
	 * listBlockedCmd is the list in use.
	 */
	private static boolean perServer = false;
	private static HashMap<String, List<String>> listBlockedCmd = new HashMap<>();

	@Override
	public void onEnable() {
		this.pl = this;
		loadCmds();
		ProxyServer.getInstance().getPluginManager().registerListener(this, new BlockedCommand());
		ProxyServer.getInstance().getPluginManager().registerCommand(this, new AddCommand());
		ProxyServer.getInstance().getPluginManager().registerCommand(this, new ListCommand());
		ProxyServer.getInstance().getPluginManager().registerCommand(this, new ReloadCommand());
		ProxyServer.getInstance().getPluginManager().registerCommand(this, new RemoveCommand());
	}

	@Override
	public void onDisable() {
		this.pl = null;
		// In per-server mode blockedCmd is never loaded, so only the per-server files are written.
		if (!getPerServer()) {
			globalConf.getConfig().set("Commands", blockedCmd);
			globalConf.saveConfig();
		}

		config.saveConfig();

		if (getPerServer()) {
			for (String server : getProxy().getServers().keySet()) {
				perServerConfig.Config conf = serverConfig.getConfig(server);
				conf.set("Commands", listBlockedCmd.get(server));
				conf.save();
			}
		}
	}

	@SuppressWarnings("deprecation")
	public void loadCmds() {
		// Created only on the first call; later calls such as a reload reuse the same objects.
		if (config == null)
			config = new MRConfig(this, "config", "config");

		if (globalConf == null)
			globalConf = new MRConfig(this, "commands", "server");

		// A missing key is written back as false, so global mode is the default.
		if (config.getConfig().get("perServer") == null) {
			config.getConfig().set("perServer", false);
			config.saveConfig();
		}

		perServer = config.getConfig().getBoolean("perServer");
		// Per-server mode builds a new perServerConfig on each load and returns before the global
		// list is touched.
		if (perServer) {
			serverConfig = new perServerConfig(this);
			loadServerCmds();
			return;
		}

		if (blockedCmd != null)
			blockedCmd.clear();

		if (globalConf.getConfig().getStringList("Commands") == null) {
			blockedCmd = new ArrayList<String>();
		} else {
			blockedCmd = globalConf.getConfig().getStringList("Commands");
		}
	}

	@SuppressWarnings("deprecation")
	public void loadServerCmds() {
		// Only servers known to the proxy at load time get an entry, and a server with no Commands
		// list gets an empty one.
		for (String server : getProxy().getServers().keySet()) {
			List<String> cmds = serverConfig.getConfig(server).get().getStringList("Commands");

			if (cmds == null) {
				listBlockedCmd.put(server, new ArrayList<String>());
				continue;
			}

			listBlockedCmd.put(server, cmds);
		}
	}

	public static List<String> getSingleCmd() {
		return blockedCmd;
	}

	public static boolean getPerServer() {
		return perServer;
	}

	/**
	 * Returns null for a server name that had no entry at load time.
	 */
	public static List<String> getServerCmds(String server) {
		return listBlockedCmd.get(server);
	}

	public static perServerConfig getServerConfigClass() {
		return serverConfig;
	}

	public static Configuration getSingleConfig() {
		return globalConf.getConfig();
	}

	public static MRConfig getSingleConfigClass() {
		return globalConf;
	}

	/**
	 * With a message "%cmd is blocked" and cmd "spawn", the result is "/spawn is blocked". A null
	 * cmd returns the raw message.
	 */
	public static String getMessage(String path, String cmd) {
		String msg = config.getConfig().getString(path);

		if (cmd == null)
			return msg;

		cmd = cmd.startsWith("/") ? cmd : "/" + cmd;
		msg = msg.replace("%cmd", cmd);
		return msg;
	}

	public static String getMessage(String path, String cmd, String server) {
		String msg = config.getConfig().getString(path);

		if (cmd == null)
			return msg;

		cmd = cmd.startsWith("/") ? cmd : "/" + cmd;
		msg = msg.replace("%cmd", cmd);
		// %server is replaced only when cmd is non-null, because a null cmd returns earlier.
		msg = msg.replace("%server", server);
		return msg;
	}
}
