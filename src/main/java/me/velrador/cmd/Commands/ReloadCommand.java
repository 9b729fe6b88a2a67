/*
 * Implements /cmd, which has no permission node of its own. Any sender gets a fixed banner with
 * the plugin's name and version, and /cmd reload re-runs loadCmds for holders of cmd.reload.
 */
package me.velrador.cmd.Commands;

import me.velrador.cmd.CmdBlock;
import me.velrador.cmd.Utils;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

public class ReloadCommand extends Command{

    private CmdBlock plugin = CmdBlock.getInstance();
    private String msg;

    public ReloadCommand() {
        // Registered without a permission node, so everyone can see the banner; only the reload
        // branch checks cmd.reload.
        super("cmd");
        // The banner is built once here from the plugin description, after the field initializer
        // has captured the instance.
        buildMsg();
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Any argument count other than one, and any single word except reload, shows the banner.
        if(args.length == 0 || args.length > 1){
            Utils.sendMsg(sender, msg);
        } else {

            if(args[0].equalsIgnoreCase("reload")){
                if(sender.hasPermission("cmd.reload")) {
                    // loadCmds re-reads the perServer flag too, so a switch of modes takes effect.
                    plugin.loadCmds();
                    Utils.sendMsg(sender, Utils.getSimpleMessage("Messages.Config_reloaded"));
                } else {
                    Utils.sendMsg(sender, "&cNo permission.");
                }
            } else {
                Utils.sendMsg(sender, msg);
            }

        }
    }

    private void buildMsg(){
        StringBuilder sb = new StringBuilder();
        sb.append("&7-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-\n");
        sb.append(" ");
        sb.append("&cPlugin: &b" + plugin.getDescription().getName());
        sb.append(" ");
        sb.append("&cVersion: &bv" + plugin.getDescription().getVersion());
        sb.append(" ");
        sb.append("&cAuthor: &bExampleAuthor");
        sb.append(" ");
        sb.append("&7-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
        msg = sb.toString();
    }

}
