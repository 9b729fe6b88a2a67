/*
 * Keeps one YAML file per backend server in the data folder's server directory, each wrapped in a
 * Config that holds that server's blocked list in memory. Configs are created on first request for
 * a name and cached, so every caller for a server shares one list object. The expected order is
 * reload, which creates the file from the bundled server.yml when missing and parses it, then
 * createList, which copies the Commands key into memory. Commands change getCmds in place, and
 * save writes it back.
 */
package me.velrador.cmd;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class perServerConfig {

    private Plugin plugin;
    /**
     * Keys carry the .yml suffix, so lobby is stored as lobby.yml, and the key is also the file
     * name in the server directory.
     */
    private HashMap<String, Config> configs = new HashMap<>();

    public perServerConfig(Plugin plugin){
        this.plugin = plugin;
    }

    public Config getConfig(String name){
        name = name + ".yml";
        if(!configs.containsKey(name)){
            configs.put(name, new Config(name));
        }
        return configs.get(name);
    }

    // getConfig appends the ".yml" extension itself
    public Config saveConfig(String name){
        return getConfig(name).save();
    }

    public Config reloadConfig(String name){
        return getConfig(name).reload();
    }

    public class Config {
        private String name;
        private File file;
        private Configuration config;
        /**
         * Starts empty and is replaced only by createList; reload alone leaves it unchanged.
         */
        private List<String> cmds;

        public Config(String name){
            this.name = name;
            cmds = new ArrayList<>();
        }

        public Config save() {
            // The in-memory list overwrites the Commands key on each save, so edits made to the
            // file after the last reload are lost.
            config.set("Commands", cmds);
            try {
                ConfigurationProvider.getProvider(YamlConfiguration.class).save(this.config, this.file);
            } catch (Exception e) {
                e.printStackTrace();
                plugin.getLogger().severe("No se pudo guardar la configuracion!");
            }
            return this;
        }

        public Configuration get(){
            if(config == null){
                reload();
            }
            return config;
        }

        public Config reload(){
            File folder = new File(plugin.getDataFolder() + "/server");
            if(!folder.exists()){
                // Only the server directory is created here. In CmdBlock.loadCmds, MRConfig's
                // constructor has already created the data folder before this runs.
                folder.mkdir();
            }
            if(file == null){
                // The path is fixed on the first reload and reused, so later reloads re-read the
                // same file.
                file = new File(plugin.getDataFolder(), "/server/" + name);
            }
            try {
                if(!file.exists()) {
                    file.createNewFile();
                    try (
                            InputStream is = plugin.getResourceAsStream("server.yml");
                            OutputStream os = new FileOutputStream(file)
                    ) {
                        ByteStreams.copy(is, os);
                    }
                }
                config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Config set(String key, Object value){
            get().set(key, value);
            return this;
        }

        public Object get(String key){
            return get().get(key);
        }

        public List<String> getCmds() {
            return cmds;
        }

        public void createList(){
            List<String> configList = get().getStringList("Commands");
            // A null list from the file leaves the current list in place.
            if(configList != null){
                cmds = configList;
            }
        }
    }
}
