/*
 * Handles /unblock and its aliases for players and undoes the block command. It checks arguments
 * exactly as that command does, then removes a command name, given a leading slash, from the
 * global list or from one server's list and saves the change. Console senders are ignored without
 * a reply.
 */
package me.velrador.cmd.Commands;

import java.util.List;

import me.velrador.cmd.CmdBlock;
import me.velrador.cmd.Utils;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class RemoveCommand extends Command{

    private CmdBlock plugin = CmdBlock.getInstance();

    public RemoveCommand() {
        super("unblock", "cmd.unblock", new String[]{"unbcommand", "unbcmd", "ucmd"});
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if(!(sender instanceof ProxiedPlayer)){
            return;
        }

        ProxiedPlayer player = (ProxiedPlayer) sender;

        if(args.length == 0){
            if(plugin.getPerServer()){
                Utils.sendMsg(sender, "&cUse: &e/unblock <command> <server>");
            } else {
                Utils.sendMsg(sender, "&cUse: &e/unblock <command>");
            }
            return;
        }

        // Extra arguments work only in per-server mode as a command plus an existing server name;
        // anything else gets the usage line.
        if(args.length > 1){

            if(plugin.getPerServer()){
                if(args.length == 2) {
                    if(plugin.getProxy().getServerInfo(args[1]) == null){
                        Utils.sendMsg(player, "&cThe server &e"+ args[1] + " &cdoesnt exist");
                        return;
                    }
                    delServerCmd(args, player);
                } else {
                    Utils.sendMsg(player, "&cUsage: &e/unblock <command> <server>");
                }
            } else {
                Utils.sendMsg(sender, "&cUse: &e/unblock <command>");
            }


        } else {

            if(plugin.getPerServer()){
                delServerCmd(args, player);
            } else {
                delSingleCmd(args, sender);
            }

        }
    }

    private void delServerCmd(String[] args, ProxiedPlayer player){
        String cmd = args[0].startsWith("/") ? args[0] : "/" + args[0];
        // Two arguments mean the server was named and checked in execute; otherwise the player's
        // current server is used.
        String server = args.length == 2 ? args[1] : player.getServer().getInfo().getName();

        List<String> cmdList = plugin.getServerCmds(server);

        if(cmdList.contains(cmd)){
            // remove drops only the first matching entry, and matching is case-sensitive, so
            // /unblock plugins does not remove /Plugins.
            cmdList.remove(cmd);
            // Saving writes the changed list back under Commands in that server's file.
            plugin.getServerConfig(server).save();
            Utils.sendMsg(player, Utils.getMessage("Messages.Removed_Server_command", cmd));
        } else {
            Utils.sendMsg(player, Utils.getMessage("Messages.Already_Server_unblocked", cmd));
        }
    }

    private void delSingleCmd(String[] args, CommandSender sender){
        String cmd = args[0].startsWith("/") ? args[0] : "/" + args[0];

        List<String> cmdList = plugin.getGlobalCmd();

        if(cmdList.contains(cmd)){
            cmdList.remove(cmd);
            // The shared global list has already been changed in place. Setting it on the freshly
            // loaded configuration is what saveConfig writes to commands.yml.
            plugin.getGlobalConfig().set("Commands", cmdList);
            plugin.getGlobalConfigClass().saveConfig();
            Utils.sendMsg(sender, Utils.getMessage("Messages.Removed_command", cmd));
        } else {
            Utils.sendMsg(sender, Utils.getMessage("Messages.Already_unblocked", cmd));
        }
    }

}
