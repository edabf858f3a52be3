package net.coreprotect.utility;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Util {
    private Util() {}

    public interface SenderConnection {
        boolean isConnected();
    }

    /**
     * A player counts as connected while that Player object is online, so a player who left and
     * joined again is not. Any other sender, null included, is always connected.
     */
    public static SenderConnection captureSenderConnection(CommandSender sender) {
        if (sender instanceof Player player) {
            return player::isOnline;
        }
        return () -> true;
    }
}
