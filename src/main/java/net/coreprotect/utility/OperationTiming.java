/*
 * Measures how long commands and other operations take and, when the global DEBUG_TIMING setting
 * is on, sends the elapsed time to the sender or the console. A synchronous command opens a
 * CommandScope with beginCommand; the scope is pushed onto a per-thread chain in ACTIVE_SCOPE and
 * reports when closed. If the work moves to another thread, handoff marks the active scope so its
 * close stays silent. It then returns an AsyncTimer that carries the original start time and sends
 * the report once on finish. Scopes on one thread must be closed in the reverse order they were
 * begun.
 */
package net.coreprotect.utility;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import net.coreprotect.config.Config;
import net.coreprotect.language.Phrase;

import org.bukkit.command.CommandSender;

public final class OperationTiming {
    /**
     * Top of a per-thread chain of open scopes; each scope links to the one it replaced through
     * previous.
     */
    private static final ThreadLocal<CommandScope> ACTIVE_SCOPE = new ThreadLocal<>();

    private OperationTiming() {}

    public static boolean isEnabled() {
        Config global = Config.getGlobal();
        // A null global config counts as disabled, so nothing is reported while Config.getGlobal()
        // returns null.
        return global != null && global.DEBUG_TIMING;
    }

    public static String formatMillis(long elapsedNanos) {
        // Negative values are clamped to zero. Under 10 ms two decimals are kept, so 3,456,789 ns
        // gives "3.46"; from 10 ms up the value is rounded to whole milliseconds, so 12,600,000 ns
        // gives "13". Locale.ROOT keeps a dot as the decimal separator whatever the server locale.
        long clamped = Math.max(0L, elapsedNanos);
        if (clamped < 10_000_000L) {
            return String.format(Locale.ROOT, "%.2f", clamped / 1_000_000D);
        }
        return Long.toString(Math.round(clamped / 1_000_000D));
    }

    public static String formatMessage(String operation, long elapsedNanos) {
        // A null or blank operation name falls back to "operation", so the phrase always gets a
        // label.
        String safeOp = operation == null || operation.isBlank() ? "operation" : operation;
        return Color.DARK_AQUA
                + "HyperProtect "
                + Color.GREY
                + "- "
                + Phrase.build(Phrase.DEBUG_TIMING, safeOp, formatMillis(elapsedNanos));
    }

    /**
     * Uses only the first argument, so label "hp" with args {"lookup", "user"} gives "/hp lookup".
     * A null or blank label becomes "hp". A missing or blank first argument, or one that is empty
     * after stripping formatting, yields just "/label".
     */
    public static String formatCommandOperation(String label, String[] args) {
        String safeLabel = label == null || label.isBlank() ? "hp" : label.trim();
        if (args == null || args.length == 0 || args[0] == null || args[0].isBlank()) {
            return "/" + safeLabel;
        }
        // Strip any colour/format codes from the subcommand before building the label.
        String sub = ChatUtils.stripFormatting(args[0].trim());
        if (sub.isEmpty()) {
            return "/" + safeLabel;
        }
        return "/" + safeLabel + " " + sub;
    }

    public static CommandScope beginCommand(CommandSender sender, String label, String[] args) {
        return beginCommand(sender, formatCommandOperation(label, args));
    }

    /**
     * Starts the clock now and pushes the new scope, remembering the current one so close can
     * restore it; because ACTIVE_SCOPE is thread-local, the scope must be closed on the thread
     * that began it.
     */
    public static CommandScope beginCommand(CommandSender sender, String operation) {
        CommandScope previous = ACTIVE_SCOPE.get();
        CommandScope scope = new CommandScope(sender, operation, System.nanoTime(), previous);
        ACTIVE_SCOPE.set(scope);
        return scope;
    }

    /**
     * Hand off the active command scope to an async worker. Returns a timer whose only job is to
     * emit the report on {@link AsyncTimer#finish()}. The active scope then closes without emitting
     * a report. Without a matching active scope, a new timer for the fallback operation is started.
     */
    public static AsyncTimer handoff(CommandSender sender, String fallbackOperation) {
        CommandScope current = ACTIVE_SCOPE.get();
        // Falls back to a fresh timer starting now when there is no active scope, when the scope
        // was already handed off, or when the given sender is a different object from the scope's
        // sender; the comparison is by reference.
        if (current == null || current.handedOff || (sender != null && current.sender != sender)) {
            return new AsyncTimer(sender, fallbackOperation, System.nanoTime());
        }
        // Marking the scope silences its close, so the time is reported once, by the AsyncTimer,
        // measured from the command's original start.
        current.handedOff = true;
        // A null sender inherits the scope's sender.
        CommandSender target = sender != null ? sender : current.sender;
        return new AsyncTimer(target, current.operation, current.startNanos);
    }

    public static void report(CommandSender sender, String operation, long startNanos) {
        if (!isEnabled() || sender == null) {
            return;
        }
        Chat.sendMessage(sender, formatMessage(operation, System.nanoTime() - startNanos));
    }

    public static void reportInspect(CommandSender sender, long startNanos) {
        if (!isEnabled() || sender == null) {
            return;
        }
        String label = Phrase.build(Phrase.DEBUG_TIMING_INSPECT);
        Chat.sendMessage(sender, formatMessage(label, System.nanoTime() - startNanos));
    }

    /**
     * Unlike report, this goes to the console without the coloured prefix of formatMessage and
     * passes a blank operation through unchanged.
     */
    public static void reportConsole(String operation, long startNanos) {
        if (!isEnabled()) {
            return;
        }
        Chat.console(Phrase.build(Phrase.DEBUG_TIMING, operation, formatMillis(System.nanoTime() - startNanos)));
    }

    public static final class CommandScope implements AutoCloseable {
        private final CommandSender sender;
        private final String operation;
        private final long startNanos;
        private final CommandScope previous;
        /**
         * Set only by handoff; once true, close still restores the chain but sends nothing.
         */
        private boolean handedOff;

        private CommandScope(CommandSender sender, String operation, long startNanos, CommandScope previous) {
            this.sender = sender;
            this.operation = operation;
            this.startNanos = startNanos;
            this.previous = previous;
        }

        @Override
        public void close() {
            if (previous == null) {
                // Restoring the chain before reporting means it is unwound even if sending the
                // report throws; with no previous scope, the thread-local entry is removed rather
                // than left pointing at this closed scope.
                ACTIVE_SCOPE.remove();
            } else {
                ACTIVE_SCOPE.set(previous);
            }
            // When the command stayed on-thread we report here. When the work was handed off to
            // an async worker via {@link OperationTiming#handoff}, the async timer reports instead
            // and this scope closes silently.
            if (handedOff) {
                return;
            }
            report(sender, operation, startNanos);
        }
    }

    public static final class AsyncTimer {
        private final CommandSender sender;
        private final String operation;
        private final long startNanos;
        private final Util.SenderConnection senderConnection;
        /**
         * Shared by finish and cancel so at most one report is ever sent, even if several threads
         * call finish.
         */
        private final AtomicBoolean finished = new AtomicBoolean(false);

        private AsyncTimer(CommandSender sender, String operation, long startNanos) {
            this.sender = sender;
            this.operation = operation;
            this.startNanos = startNanos;
            // Captured once at construction; finish checks it and sends nothing when isConnected()
            // is false.
            this.senderConnection = Util.captureSenderConnection(sender);
        }

        public void finish() {
            // compareAndSet lets only the first finish proceed, and none at all after cancel;
            // later calls return immediately.
            if (!finished.compareAndSet(false, true)) {
                return;
            }
            if (!isEnabled() || sender == null) {
                return;
            }
            if (!senderConnection.isConnected()) {
                return;
            }
            Chat.sendMessage(sender, formatMessage(operation, System.nanoTime() - startNanos));
        }

        /** Mark the timer finished without emitting a message. */
        public void cancel() {
            // After this, the compareAndSet in finish fails, so no report is sent.
            finished.set(true);
        }
    }
}
