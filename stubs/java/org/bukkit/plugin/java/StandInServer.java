/*
 * Stand-in for the Paper server, which is not served here. It does the host's part and no more:
 * reads plugin.yml from the classpath, creates the main class with plugins/<name>/ under the given
 * folder as data folder, calls onEnable, and dispatches console lines to the registered executor as
 * the console sender, which prints messages with colour codes removed. "stop" or the end of input
 * calls onDisable. The name and Bukkit version come from the system properties server.name and
 * bukkit.version.
 */
package org.bukkit.plugin.java;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;

public final class StandInServer implements Server {
    private final ConsoleCommandSender console;
    private JavaPlugin plugin;

    public StandInServer(PrintStream out) {
        this.console = new ConsoleCommandSender() {
            @Override
            public void sendMessage(String message) {
                out.println(message.replaceAll("§.", ""));
            }

            @Override
            public String getName() {
                return "CONSOLE";
            }
        };
    }

    @Override
    public String getName() {
        return System.getProperty("server.name", "Paper");
    }

    @Override
    public String getBukkitVersion() {
        return System.getProperty("bukkit.version", "1.21.4-R0.1-SNAPSHOT");
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Loads the plugin that plugin.yml names and enables it. */
    public JavaPlugin load(File folder) throws Exception {
        Map<String, String> keys = new HashMap<>();
        boolean inCommands = false;
        try (BufferedReader yml = new BufferedReader(new InputStreamReader(
                StandInServer.class.getResourceAsStream("/plugin.yml"), StandardCharsets.UTF_8))) {
            for (String line; (line = yml.readLine()) != null;) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String key = line.substring(0, colon);
                if (!key.startsWith(" ")) {
                    inCommands = key.equals("commands");
                    keys.put(key, line.substring(colon + 1).trim());
                } else if (inCommands && !key.startsWith("    ")) {
                    keys.put("command." + key.trim(), "");
                }
            }
        }
        Bukkit.setServer(this);
        plugin = (JavaPlugin) Class.forName(keys.get("main")).getDeclaredConstructor().newInstance();
        plugin.dataFolder = new File(folder, "plugins/" + keys.get("name"));
        keys.keySet().stream().filter(key -> key.startsWith("command."))
                .forEach(key -> plugin.commands.put(key.substring(8), new PluginCommand()));
        plugin.onEnable();
        return plugin;
    }

    /** Runs one console line, such as "hp lookup Steve", as the console sender. */
    public void dispatch(String line) {
        String[] words = line.trim().split("\\s+");
        PluginCommand command = plugin.getCommand(words[0]);
        if (command == null || command.getExecutor() == null) {
            console.sendMessage("Unknown command.");
            return;
        }
        command.getExecutor().onCommand(console, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(System.out);
        server.load(new File("."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
            if (!line.isBlank()) {
                server.dispatch(line);
            }
        }
        server.plugin.onDisable();
    }
}
