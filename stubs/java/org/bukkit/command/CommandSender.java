/* Stand-in for the Paper API, which is not served here: only the members HyperProtect calls. */
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();
}
