/*
 * Implements /blist, which sends the global blocked list as one message: the configured header
 * followed by each entry formatted through Messages.CommandList.Format, either one per line or
 * separated by commas.
 */
package me.velrador.cmd.Commands;

import java.util.List;

import me.velrador.cmd.CmdBlock;
import me.velrador.cmd.Utils;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

public class ListCommand extends Command{

    private CmdBlock plugin = CmdBlock.getInstance();

    public ListCommand() {
        super("blist", "cmd.list", new String[]{"lcommand","lcmd", "listcmd"});
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        List<String> cmdList = plugin.getGlobalCmd();
        StringBuilder list = new StringBuilder();


        list.append(Utils.getSimpleMessage("Messages.CommandList.Header"));

        for(String singleCmd : cmdList){

            String entry = Utils.getMessage("Messages.CommandList.Format", singleCmd);

            // The layout flag is re-read from commands.yml for every entry.
            if(plugin.getGlobalConfig().getBoolean("Messages.CommandList.VerticalList")){
                list.append("\n- " + entry);
            } else {
                // In the horizontal layout, only the entry whose first occurrence is at index 0
                // gets no leading comma, e.g. [/a, /b] gives /a, /b after formatting.
                if(cmdList.indexOf(singleCmd) == 0){
                    list.append(entry);
                } else {
                    list.append(", " + entry);
                }
            }
        }

        Utils.sendMsg(sender, list.toString());
    }

    public void createVertical(){

    }

    public void createList(){

    }
}
