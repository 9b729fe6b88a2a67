/*
 * Handles /block and its aliases for players, adding a command name to the global list or to one
 * server's list depending on the plugin's mode. execute checks the argument count and, in
 * per-server mode, the server name, then hands off to addSingleCmd or addServerCmd. Both give the
 * name a leading slash, reject duplicates and the plugin's own commands, and persist the change
 * straight away. Console senders are ignored without a reply.
 */
package me.velrador.cmd.Commands;

import java.util.List;

import me.velrador.cmd.CmdBlock;
import me.velrador.cmd.Utils;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class AddCommand extends Command{

    /**
     * Captured at construction, so this object must be created after CmdBlock.onEnable has set the
     * instance.
     */
    private CmdBlock plugin = CmdBlock.getInstance();

    public AddCommand() {
        super("block", "cmd.block", new String[]{"blockcmd", "blockcommand", "bcmd"});
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if(!(sender instanceof ProxiedPlayer)){
            return;
        }

        ProxiedPlayer player = (ProxiedPlayer) sender;

        if(args.length == 0){
            if(plugin.getPerServer()) {
                Utils.sendMsg(sender, "&cUse: &e/block <command> <server>");
            } else {
                Utils.sendMsg(sender, "&cUse: &e/block <command>");
            }
            return;
        }
        // Two or more arguments are valid only in per-server mode, and only as exactly a command
        // plus an existing server name, e.g. /block plugins lobby.
        if(args.length > 1){

                if(plugin.getPerServer()){
                    if(args.length == 2){
                        if(plugin.getProxy().getServerInfo(args[1]) == null){
                            Utils.sendMsg(player, "&cThe server &e"+ args[1] + " &cdoesnt exist");
                            return;
                        }
                        addServerCmd(args, player);
                    } else {
                        Utils.sendMsg(player, "&cUsage: &e/block <command> <server>");
                    }
                } else {
                    Utils.sendMsg(sender, "&cUse: &e/block <command>");
                }

        } else {

            // With one argument, per-server mode targets the server the player is on now.
            if(plugin.getPerServer()){
                addServerCmd(args, player);
            } else {
                addSingleCmd(args, sender);
            }

        }
    }

    private void addSingleCmd(String[] args, CommandSender sender){

        // Adding the leading slash makes plugins and /plugins the same entry. The duplicate check
        // is case-sensitive, so /Plugins is stored separately even though blocking compares
        // without case.
        String cmd = args[0].startsWith("/") ? args[0] : "/" + args[0];
        List<String> cmdList = plugin.getGlobalCmd();

        if (cmdList.contains(cmd)) {
            Utils.sendMsg(sender, Utils.getMessage("Messages.Already_blocked", args[0]));
        } else {
            if(canBlock(cmd)) {
                Utils.sendMsg(sender, Utils.getMessage("Messages.Added_command", cmd));
                // cmdList is the plugin's shared global list, so the listener sees the change at
                // once. The set on the freshly read configuration is what saveConfig then writes.
                cmdList.add(cmd);
                plugin.getGlobalConfig().set("Commands", cmdList);
                plugin.getGlobalConfigClass().saveConfig();
            } else {
                Utils.sendMsg(sender, "&cYou cant block this command.");
            }
        }

    }

    private void addServerCmd(String[] args, ProxiedPlayer player){

        String cmd = args[0].startsWith("/") ? args[0] : "/" + args[0];
        // execute has already checked args[1] against the proxy's servers. The one-argument path
        // uses the player's current server.
        String server = args.length == 1 ? player.getServer().getInfo().getName() : args[1];

        List<String> cmdList = plugin.getServerCmds(server);

        if (cmdList.contains(cmd)) {
            Utils.sendMsg(player, Utils.getMessage("Messages.Already_Server_blocked", args[0]));
        } else {
            if(canBlock(cmd)) {
                Utils.sendMsg(player, Utils.getMessage("Messages.Added_Server_command", cmd));
                // Changes the Config's own list, which save then writes under Commands to that
                // server's file.
                cmdList.add(cmd);
                plugin.getServerConfig(server).save();
            } else {
                Utils.sendMsg(player, "&cYou cant block this command.");
            }
        }

    }

    /**
     * Refuses the plugin's own primary command names, compared without case, so they cannot be
     * blocked.
     */
    private boolean canBlock(String cmd){
        if(cmd.equalsIgnoreCase("/block") || cmd.equalsIgnoreCase("/unblock") || cmd.equalsIgnoreCase("/blist")){
            return false;
        }
        return true;
    }

}
