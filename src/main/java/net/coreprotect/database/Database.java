package net.coreprotect.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import net.coreprotect.config.Config;
import net.coreprotect.utility.ErrorReporter;

public final class Database {
    /** What the start-up found: TimescaleDB falls back to PostgreSQL when the extension fails. */
    public static volatile DatabaseType effectiveType = DatabaseType.POSTGRESQL;
    /** Whether the start-up chunk statistics verification passed. */
    public static volatile boolean chunkSkippingVerified = false;

    private Database() {}

    /** A read-write connection, used by the start-up. */
    public static Connection getConnection() throws SQLException {
        Config config = Config.getGlobal();
        String url = "jdbc:postgresql://" + config.POSTGRES_HOST + ":" + config.POSTGRES_PORT + "/" + config.POSTGRES_DATABASE;
        return DriverManager.getConnection(url, config.POSTGRES_USERNAME, config.POSTGRES_PASSWORD);
    }

    /** Null when no connection can be opened; the error is reported. */
    public static Connection getReadOnlyConnection() {
        try {
            Connection connection = getConnection();
            connection.setReadOnly(true);
            return connection;
        } catch (SQLException e) {
            ErrorReporter.report(e);
            return null;
        }
    }
}
