/* Stand-in for the Paper API, which is not served here: only the members HyperProtect calls. */
package org.bukkit.plugin.java;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.PluginCommand;

public abstract class JavaPlugin {
    /** Filled by the stand-in server from plugin.yml before onEnable. */
    File dataFolder;
    final Map<String, PluginCommand> commands = new HashMap<>();

    public void onEnable() {}

    public void onDisable() {}

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public File getDataFolder() {
        return dataFolder;
    }
}
