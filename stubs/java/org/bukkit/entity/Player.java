/* Stand-in for the Paper API, which is not served here: only the members HyperProtect calls. */
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    boolean isOnline();
}
