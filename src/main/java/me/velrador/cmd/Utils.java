/*
 * Static helpers that colour and send messages and read message templates from the global commands
 * file. Each template lookup re-reads that file through MRConfig.getConfig.
 */
package me.velrador.cmd;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class Utils {

    public static void sendMsg(ProxiedPlayer player, String msg){
        // Ampersand codes become colour codes before sending, so &cUse shows Use in red.
        msg = ChatColor.translateAlternateColorCodes('&', msg);
        player.sendMessage(TextComponent.fromLegacyText(msg));
    }

    public static void sendMsg(CommandSender sender, String msg){
        if(sender instanceof ProxiedPlayer){
            sendMsg((ProxiedPlayer) sender, msg);
        } else {
            msg = ChatColor.translateAlternateColorCodes('&', msg);
            sender.sendMessage(TextComponent.fromLegacyText(msg));
        }
    }

    public static String getSimpleMessage(String path){
        return CmdBlock.getInstance().getGlobalConfig().getString(path);
    }

    public static String getMessage(String path, String cmd){
        String msg = CmdBlock.getInstance().getGlobalConfig().getString(path);
        if(cmd == null) return msg;
        // The command gets a leading slash before substitution: the template %cmd is blocked with
        // cmd plugins gives /plugins is blocked. A null cmd returns the raw template.
        cmd = cmd.startsWith("/") ? cmd : "/" + cmd;
        msg = msg.replace("%cmd", cmd);
        return msg;
    }

    public static String getMessage(String path, String cmd, String server){
        String msg = CmdBlock.getInstance().getGlobalConfig().getString(path);
        if(cmd == null) return msg;
        cmd = cmd.startsWith("/") ? cmd : "/" + cmd;
        msg = msg.replace("%cmd", cmd);
        // Also substitutes %server, and both placeholders replace every occurrence.
        msg = msg.replace("%server", server);
        return msg;
    }
}
