package net.coreprotect.command;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.coreprotect.language.Phrase;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.Color;

import org.bukkit.command.CommandSender;

/** The lookup pool: a fixed number of threads and a bounded queue. */
public final class CommandExecutorPool {
    private static final int LOOKUP_THREADS = 2;
    private static final int LOOKUP_QUEUE = 32;
    private static ThreadPoolExecutor lookupPool;

    private CommandExecutorPool() {}

    /** False, with the busy message to the sender, when the pool refuses the task. */
    public static synchronized boolean submitLookup(CommandSender sender, Runnable task) {
        if (lookupPool == null) {
            lookupPool = new ThreadPoolExecutor(LOOKUP_THREADS, LOOKUP_THREADS, 0L, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<>(LOOKUP_QUEUE));
        }
        try {
            lookupPool.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- "
                    + Phrase.build(Phrase.DATABASE_BUSY));
            return false;
        }
    }

    /** Stops the pool; a later submitLookup starts a new one. */
    public static synchronized void shutdown() {
        if (lookupPool != null) {
            lookupPool.shutdown();
            lookupPool = null;
        }
    }
}
