/* Stand-in for the Paper API, which is not served here: only the members HyperProtect calls. */
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
