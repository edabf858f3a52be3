package net.coreprotect.database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;

public final class QueryGuard {
    public static final int DEFAULT_TIMEOUT_SECONDS = 30;
    /** Query cancelled or timed out, lock not available, too many connections. */
    private static final Set<String> BUSY_STATES = Set.of("57014", "55P03", "53200");

    private QueryGuard() {}

    public static void applyDefaultTimeout(Statement statement) throws SQLException {
        statement.setQueryTimeout(DEFAULT_TIMEOUT_SECONDS);
    }

    /** Runs the query; one the server gave up on becomes a {@link QueryBusyException}. */
    public static ResultSet executeQuery(PreparedStatement statement) throws SQLException {
        try {
            return statement.executeQuery();
        } catch (SQLException e) {
            if (BUSY_STATES.contains(e.getSQLState())) {
                throw new QueryBusyException(e);
            }
            throw e;
        }
    }

    public static final class QueryBusyException extends RuntimeException {
        public QueryBusyException(SQLException cause) {
            super(cause);
        }
    }
}
