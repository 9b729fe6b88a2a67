/*
 * Chat listener that cancels a player's message when its first word matches a blocked command. It
 * uses the global list or the list for the player's current server, according to the plugin's
 * mode. Players with cmd.bypass and non-player senders pass untouched, and each denial sends the
 * player a configured message.
 */
package me.velrador.cmd.Commands;

import java.util.List;

import me.velrador.cmd.CmdBlock;
import me.velrador.cmd.Utils;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class BlockedCommand implements Listener {

    private CmdBlock plugin = CmdBlock.getInstance();

    /**
     * Runs after lower-priority listeners.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void BungeeChat(ChatEvent event) {
        if(!(event.getSender() instanceof ProxiedPlayer)){
            return;
        }

        ProxiedPlayer player = (ProxiedPlayer) event.getSender();
        if(player.hasPermission("cmd.bypass")){
            return;
        }

        String msg = event.getMessage();

        if(!plugin.getPerServer()){
            // An event that an earlier listener cancelled stays cancelled.
            event.setCancelled(blockSingleCmd(msg, player) || event.isCancelled());
        } else {
            event.setCancelled(blockServerCmd(msg, player) || event.isCancelled());
        }

    }

    private boolean blockSingleCmd(String msg, ProxiedPlayer player){
        List<String> cmdList = plugin.getGlobalCmd();
        // Only the text before the first space is compared, without case, so /Plugins list matches
        // an entry /plugins. Entries added through /block start with a slash, so plain chat words
        // do not match them.
        String[] chatCmd = msg.split(" ");

        for(String singleCmd : cmdList) {
            if (chatCmd[0].equalsIgnoreCase(singleCmd)) {
                Utils.sendMsg(player, Utils.getMessage("Messages.Deny_command", chatCmd[0]));
                return true;
            }
        }
        return false;
    }

    private boolean blockServerCmd(String msg, ProxiedPlayer player){
        // The list is chosen by the server the player is connected to when the message is sent.
        String server = player.getServer().getInfo().getName();
        List<String> cmdList = plugin.getServerCmds(server);
        String[] chatCmd = msg.split(" ");

        for(String singleCmd : cmdList) {
            if (chatCmd[0].equalsIgnoreCase(singleCmd)) {
                Utils.sendMsg(player, Utils.getMessage("Messages.Deny_Server_command", chatCmd[0]));
                return true;
            }
        }
        return false;
    }

}
