package net.coreprotect.utility;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.command.CommandSender;

/** Lets each sender, by name, run one lookup at a time, with a pause after each. */
public final class LookupThrottle {
    private static final Set<String> HELD = new HashSet<>();
    private static final Map<String, Long> LAST_CLOSED = new HashMap<>();

    private LookupThrottle() {}

    /**
     * Null while the sender holds a claim, or when its last claim closed less than
     * minIntervalMillis ago.
     */
    public static synchronized Claim acquire(CommandSender sender, long minIntervalMillis) {
        String name = sender == null ? "" : sender.getName();
        Long closed = LAST_CLOSED.get(name);
        if (HELD.contains(name) || (closed != null && System.nanoTime() - closed < minIntervalMillis * 1_000_000L)) {
            return null;
        }
        HELD.add(name);
        return new Claim(name);
    }

    public static final class Claim implements AutoCloseable {
        private final String name;
        private final AtomicBoolean closed = new AtomicBoolean(false);

        private Claim(String name) {
            this.name = name;
        }

        public void runLookup(Runnable lookup) {
            try {
                lookup.run();
            } finally {
                close();
            }
        }

        @Override
        public void close() {
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            synchronized (LookupThrottle.class) {
                HELD.remove(name);
                LAST_CLOSED.put(name, System.nanoTime());
            }
        }
    }
}
