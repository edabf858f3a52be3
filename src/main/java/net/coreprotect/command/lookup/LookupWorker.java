/*
 * Runs a lookup command away from the caller's thread. The constructor captures a throttle claim,
 * the sender's connection state and a timer; start() submits the worker to the lookup pool, and
 * run() executes the subclass's query inside the claim. Before querying, execute() checks that the
 * sender is still connected and that a read connection is available, and answers busy otherwise.
 * The timer is finished on every path, whether submission fails or run() ends.
 */
package net.coreprotect.command.lookup;

import java.sql.Connection;
import java.sql.Statement;

import net.coreprotect.command.CommandExecutorPool;
import net.coreprotect.database.Database;
import net.coreprotect.database.QueryGuard;
import net.coreprotect.language.Phrase;
import net.coreprotect.services.CoreProtectRuntime;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.Color;
import net.coreprotect.utility.ErrorReporter;
import net.coreprotect.utility.LookupThrottle;
import net.coreprotect.utility.OperationTiming;
import net.coreprotect.utility.Util;

import org.bukkit.command.CommandSender;

/**
 * Lifecycle harness for every HyperProtect lookup command. Subclasses
 * implement {@link #query(Statement)} and inherit everything around it: the
 * per-sender throttle claim, handoff to the lookup pool, operation timing,
 * sender disconnect checks, default query timeout, and busy handling.
 */
public abstract class LookupWorker implements Runnable {

    protected final CommandSender player;
    /**
     * Null when the throttle refused the sender; run() then only sends the throttled message.
     */
    private final LookupThrottle.Claim claim;
    private final Util.SenderConnection senderConnection;
    private final OperationTiming.AsyncTimer timing;

    protected LookupWorker(CommandSender player) {
        this.player = player;
        this.claim = LookupThrottle.acquire(player, 50L);
        this.senderConnection = Util.captureSenderConnection(player);
        this.timing = OperationTiming.handoff(player, "/hp lookup");
    }

    /** Hand off to the lookup pool; if rejected, release the claim and stop timing. */
    public final void start() {
        // On rejection, the claim is closed and the timer finished here, so neither stays open for
        // a worker that never runs.
        if (!CommandExecutorPool.submitLookup(player, this)) {
            if (claim != null) {
                claim.close();
            }
            timing.finish();
        }
    }

    @Override
    public final void run() {
        try {
            if (claim == null) {
                sendThrottled();
                return;
            }
            claim.runLookup(this::execute);
        } finally {
            // In finally so the timer stops on the throttled path, after the lookup, and when it
            // throws.
            timing.finish();
        }
    }

    private void execute() {
        // Skips database work for a sender who left while the task waited in the pool.
        if (!senderConnection.isConnected()) {
            return;
        }
        // Checked before opening a connection, so a saturated runtime answers busy without
        // touching the database.
        if (!CoreProtectRuntime.canAcquireActiveUnscopedRead()) {
            sendBusy();
            return;
        }
        try (Connection connection = CoreProtectRuntime
                .acquirePostOpenReadConnection(Database.getReadOnlyConnection())) {
            // A null connection means the runtime declined the read, which is treated the same as
            // busy.
            if (connection == null) {
                sendBusy();
                return;
            }
            // Rechecked because acquiring the connection can take time; try-with-resources still
            // closes the connection on this return.
            if (!senderConnection.isConnected()) {
                return;
            }
            try (Statement statement = connection.createStatement()) {
                // Applied before query() so every subclass inherits the default timeout.
                QueryGuard.applyDefaultTimeout(statement);
                query(statement);
            }
        } catch (QueryGuard.QueryBusyException busy) {
            // Caught before Exception so it yields the busy message rather than an error report.
            sendBusy();
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /** @return {@code true} unless the issuing sender has disconnected. */
    protected final boolean isSenderConnected() {
        return senderConnection.isConnected();
    }

    /**
     * Sent only to a still-connected sender, so the notice is dropped after a disconnect.
     */
    private void sendBusy() {
        if (senderConnection.isConnected()) {
            Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- "
                    + Phrase.build(Phrase.DATABASE_BUSY));
        }
    }

    private void sendThrottled() {
        if (senderConnection.isConnected()) {
            Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- "
                    + Phrase.build(Phrase.COMMAND_THROTTLED));
        }
    }

    /**
     * The lookup-specific body, run with a statement that already has the
     * default query timeout applied.
     */
    protected abstract void query(Statement statement);
}
