package net.coreprotect.utility;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public final class Chat {
    private Chat() {}

    public static void sendMessage(CommandSender sender, String message) {
        sender.sendMessage(message);
    }

    public static void sendConsoleMessage(String message) {
        Bukkit.getServer().getConsoleSender().sendMessage(message);
    }

    public static void console(String message) {
        sendConsoleMessage("[HyperProtect] " + message);
    }
}
