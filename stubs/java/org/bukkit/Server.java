/* Stand-in for the Paper API, which is not served here: only the members HyperProtect calls. */
package org.bukkit;

import org.bukkit.command.ConsoleCommandSender;

public interface Server {
    String getName();

    String getBukkitVersion();

    ConsoleCommandSender getConsoleSender();
}
