/*
 * Test double of a player that records each message it receives, with formatting stripped by
 * ChatUtils, and whose online state tests can set.
 */
package net.coreprotect;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.coreprotect.utility.ChatUtils;

import org.bukkit.entity.Player;

/** A player that keeps what it is sent, without colour codes. */
public class RecordingSender implements Player {
    /**
     * Copy-on-write, so a test can iterate it while another thread still adds.
     */
    public final List<String> messages = new CopyOnWriteArrayList<>();
    public volatile boolean online = true;
    private final String name;

    public RecordingSender(String name) {
        this.name = name;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(ChatUtils.stripFormatting(message));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }
}
