package me.velrador.cmd.Commands;

import java.util.List;

import me.velrador.cmd.CmdBlock;
import me.velrador.cmd.Utils;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

/**
 * /blist shows the global list only, even in per-server mode.
 */
public class ListCommand extends Command{

    private CmdBlock plugin = CmdBlock.getInstance();

    public ListCommand() {
        super("blist", "cmd.list", new String[]{"lcommand","lcmd", "listcmd"});
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        List<String> cmd = plugin.getGlobalCmd();
        StringBuilder list = new StringBuilder();


        list.append(Utils.getSimpleMessage("Messages.CommandList.Header"));

        for(String n : cmd){

            String prev = Utils.getMessage("Messages.CommandList.Format", n);

            // The vertical setting is re-read from disk for every entry.
            if(plugin.getGlobalConfig().getBoolean("Messages.CommandList.VerticalList")){
                list.append("\n- " + prev);
            } else {
                // indexOf returns the first occurrence, so only the first entry gets no leading
                // comma.
                if(cmd.indexOf(n) == 0){
                    list.append(prev);
                } else {
                    list.append(", " + prev);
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
