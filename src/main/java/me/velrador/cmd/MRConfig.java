/*
 * Wraps one YAML file in the plugin's data folder. The constructor creates the file from a bundled
 * resource when it is missing, getConfig re-reads it from disk on every call, and saveConfig
 * writes back the object from the most recent getConfig. Edits therefore survive only if they are
 * made on the object from the latest getConfig call before saveConfig runs.
 */
package me.velrador.cmd;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class MRConfig {

    private Plugin plugin;
    private File file;
    private Configuration config;

    public MRConfig(Plugin plugin, String config, String resource) {
        this.plugin = plugin;
        // The file name and the bundled resource may differ: config commands with resource server
        // creates commands.yml from server.yml.
        this.file = new File(getDataFolder(), config + ".yml");
        if (!getDataFolder().exists()) {
            // mkdir creates only the data folder itself, not any missing parents.
            getDataFolder().mkdir();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
                try (InputStream is = getResourceAsStream(resource + ".yml"); OutputStream os = new FileOutputStream(file)) {
                    ByteStreams.copy(is, os);
                }
            } catch (Exception e) {
                // A failure to create the file is thrown to the caller, unlike read or write
                // failures below, which are only logged.
                throw new RuntimeException("Imposible crear la configuracion", e);
            }
        }
    }

    public Configuration getConfig() {
        try {
            this.config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(this.file);
        } catch (Exception e) {
            e.printStackTrace();
            // On a read failure callers get null, and the cached object from the previous load
            // stays in place for saveConfig.
            return null;
        }
        return this.config;
    }

    public void saveConfig() {
        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(this.config, this.file);
        } catch (Exception e) {
            e.printStackTrace();
            this.plugin.getLogger().severe("No se pudo guardar la configuracion!");
        }
    }

    private File getDataFolder() {
        return this.plugin.getDataFolder();
    }

    private InputStream getResourceAsStream(String file) {
        return this.plugin.getResourceAsStream(file);
    }
}
