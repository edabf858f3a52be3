package net.coreprotect.services;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import net.coreprotect.database.Database;

/** Bounds how many lookup reads hold a database connection at once. */
public final class CoreProtectRuntime {
    private static final int MAX_ACTIVE_READS = 4;
    private static final Semaphore ACTIVE_READS = new Semaphore(MAX_ACTIVE_READS);

    private CoreProtectRuntime() {}

    public static boolean canAcquireActiveUnscopedRead() {
        return ACTIVE_READS.availablePermits() > 0;
    }

    /**
     * Takes a read slot for the connection and sets the lookup session settings. Null for a null
     * connection, or when no slot is free, in which case the connection is closed. Closing the
     * returned connection frees the slot, once.
     */
    public static Connection acquirePostOpenReadConnection(Connection connection) throws SQLException {
        if (connection == null) {
            return null;
        }
        if (!ACTIVE_READS.tryAcquire()) {
            connection.close();
            return null;
        }
        AtomicBoolean released = new AtomicBoolean(false);
        Connection wrapped = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                new Class<?>[] { Connection.class }, (proxy, method, args) -> {
                    if (method.getName().equals("close") && released.compareAndSet(false, true)) {
                        ACTIVE_READS.release();
                    }
                    try {
                        return method.invoke(connection, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        try (Statement statement = connection.createStatement()) {
            statement.execute("SET jit = off");
            if (Database.effectiveType.isTimescaleDB()) {
                statement.execute("SET timescaledb.enable_chunk_skipping = " + (Database.chunkSkippingVerified ? "on" : "off"));
            }
        } catch (SQLException e) {
            wrapped.close();
            throw e;
        }
        return wrapped;
    }
}
