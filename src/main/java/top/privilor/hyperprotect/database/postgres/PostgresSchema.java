/*
 * The plugin's event tables and the database start-up: creates the tables, on TimescaleDB turns
 * them into hypertables with chunk skipping on rowid and verifies the chunk statistics, then logs
 * the tuning hints and, on TimescaleDB, the lock capacity warning. The effective database type and
 * the verification result are kept in Database for the lookup sessions.
 */
package top.privilor.hyperprotect.database.postgres;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Logger;

import net.coreprotect.config.Config;
import net.coreprotect.database.Database;
import net.coreprotect.database.DatabaseType;

public final class PostgresSchema {

	private static final Logger LOGGER = Logger.getLogger("HyperProtect");

	public static final List<String> ALL_EVENT_TABLES = List.of("block", "chat", "command");
	/** One chunk a day; time holds epoch seconds. */
	private static final long CHUNK_TIME_INTERVAL_SECONDS = 86_400L;

	private PostgresSchema() {}

	/** The prefix when it holds letters, digits and underscores only. */
	public static String validatePrefix(String prefix) {
		if (prefix == null || !prefix.matches("[A-Za-z0-9_]*")) throw new IllegalArgumentException("Invalid table prefix: " + prefix);
		return prefix;
	}

	public static void initialize() throws SQLException {
		Config config = Config.getGlobal();
		String prefix = validatePrefix(config.TABLE_PREFIX);
		try (Connection connection = Database.getConnection(); Statement statement = connection.createStatement()) {
			for (String table : ALL_EVENT_TABLES) {
				statement.execute("CREATE TABLE IF NOT EXISTS " + prefix + table + " (rowid BIGSERIAL, time BIGINT NOT NULL, user_name TEXT NOT NULL, data TEXT)");
			}
			DatabaseType effectiveType = config.DATABASE_TYPE;
			boolean verified = false;
			if (effectiveType.isTimescaleDB()) {
				try {
					statement.execute("CREATE EXTENSION IF NOT EXISTS timescaledb");
				} catch (SQLException e) {
					LOGGER.warning("TimescaleDB is not available (" + e.getMessage() + "); continuing with plain PostgreSQL.");
					effectiveType = DatabaseType.POSTGRESQL;
				}
			}
			if (effectiveType.isTimescaleDB()) {
				statement.execute("SET timescaledb.enable_chunk_skipping = on");
				try (PreparedStatement hypertable = connection.prepareStatement("SELECT create_hypertable(?::regclass, ?::name, chunk_time_interval => ?, if_not_exists => TRUE)");
				     PreparedStatement skipping = connection.prepareStatement("SELECT enable_chunk_skipping(?::regclass, ?::name, if_not_exists => TRUE)")) {
					for (String table : ALL_EVENT_TABLES) {
						hypertable.setString(1, prefix + table);
						hypertable.setString(2, "time");
						hypertable.setLong(3, CHUNK_TIME_INTERVAL_SECONDS);
						hypertable.execute();
						skipping.setString(1, prefix + table);
						skipping.setString(2, "rowid");
						skipping.execute();
					}
				}
				verified = PostgresChunkSkipping.verifyOrRepair(connection, prefix);
			}
			Database.effectiveType = effectiveType;
			Database.chunkSkippingVerified = verified;
			PostgresMaintenance.checkStartupTuningDiagnostics(connection, effectiveType, LOGGER, verified);
			if (effectiveType.isTimescaleDB()) PostgresMaintenance.checkTimescaleLockCapacity(connection);
		}
	}
}
