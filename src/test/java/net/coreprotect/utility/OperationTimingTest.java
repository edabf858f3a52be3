/*
 * Tests the debug-timing reports of OperationTiming against a recording sender; debugTiming writes
 * a config.yml holding only that setting and loads it through Config. A command scope sends one
 * report when closed. After a handoff the scope stays silent and the returned timer reports on its
 * first finish. With the setting off, neither sends anything.
 */
package net.coreprotect.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import net.coreprotect.RecordingSender;
import net.coreprotect.config.Config;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OperationTimingTest {
    @TempDir
    File dataFolder;
    private final RecordingSender sender = new RecordingSender("Alice");

    private void debugTiming(boolean on) throws IOException {
        Files.writeString(new File(dataFolder, "config.yml").toPath(), "debug-timing: " + on + "\n");
        Config.load(dataFolder);
    }

    @Test
    void commandScopeReportsOnceOnClose() throws IOException {
        debugTiming(true);
        try (OperationTiming.CommandScope scope = OperationTiming.beginCommand(sender, "hp", new String[] { "§3lookup", "Bob" })) {
            assertEquals(0, sender.messages.size());
        }
        assertEquals(1, sender.messages.size());
        // The report names the command as /hp lookup, so the §3 code on the argument is gone by
        // the time it is matched, and the time is a decimal number of milliseconds.
        assertTrue(sender.messages.get(0).matches("HyperProtect - /hp lookup took [0-9.]+ ms\\."), sender.messages.get(0));
    }

    @Test
    void afterHandoffOnlyTheTimerReportsAndOnlyOnce() throws IOException {
        debugTiming(true);
        OperationTiming.AsyncTimer timer;
        try (OperationTiming.CommandScope scope = OperationTiming.beginCommand(sender, "hp", new String[] { "l" })) {
            timer = OperationTiming.handoff(sender, "/hp lookup");
        }
        assertEquals(0, sender.messages.size());
        timer.finish();
        timer.finish();
        assertEquals(1, sender.messages.size());
        // The report uses the scope's command, /hp l, not the name passed to handoff.
        assertTrue(sender.messages.get(0).startsWith("HyperProtect - /hp l took"));
    }

    @Test
    void sendsNothingWithDebugTimingOff() throws IOException {
        debugTiming(false);
        try (OperationTiming.CommandScope scope = OperationTiming.beginCommand(sender, "hp", new String[0])) {
            OperationTiming.handoff(sender, "/hp").finish();
        }
        try (OperationTiming.CommandScope scope = OperationTiming.beginCommand(sender, "hp", new String[0])) {
        }
        assertEquals(0, sender.messages.size());
    }
}
