/*
 * Integration tests of PostgreSQL and TimescaleDB start-up against the cluster that TestDatabase
 * points at. startUp writes config.yml with the given lines, loads it and runs
 * PostgresSchema.initialize, after which Database.effectiveType and Database.chunkSkippingVerified
 * hold the outcome. Messages of the HyperProtect logger are gathered by a handler added before and
 * removed after each test, and logged searches them by substring. Each TimescaleDB test uses its
 * own table prefix, so the tables of different tests in the same database stay apart.
 */
package top.privilor.hyperprotect.database.postgres;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.coreprotect.TestDatabase;
import net.coreprotect.config.Config;
import net.coreprotect.database.Database;
import net.coreprotect.database.DatabaseType;
import net.coreprotect.services.CoreProtectRuntime;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PostgresSchemaTest {
	@TempDir
	File dataFolder;
	/**
	 * Copy-on-write, as the handler may publish from another thread while a test reads the list.
	 */
	private final List<String> log = new CopyOnWriteArrayList<>();
	private final Handler handler = new Handler() {
		@Override
		public void publish(LogRecord record) {
			log.add(record.getMessage());
		}

		@Override
		public void flush() {}

		@Override
		public void close() {}
	};

	@BeforeEach
	void captureLog() {
		Logger.getLogger("HyperProtect").addHandler(handler);
	}

	@AfterEach
	void releaseLog() {
		Logger.getLogger("HyperProtect").removeHandler(handler);
	}

	private void startUp(String... config) throws Exception {
		TestDatabase.writeConfig(dataFolder, config);
		Config.load(dataFolder);
		PostgresSchema.initialize();
	}

	/**
	 * Returns the first column of the first row as text, so counts are compared as strings such as
	 * "3".
	 */
	private static String value(Connection connection, String sql) throws SQLException {
		try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
			rs.next();
			return rs.getString(1);
		}
	}

	private boolean logged(String text) {
		return log.stream().anyMatch(message -> message.contains(text));
	}

	@Test
	void timescaleStartUpMakesVerifiedHypertablesAndLookupSessions() throws Exception {
		startUp("database-type: timescaledb", "table-prefix: ts_");
		// Asking for TimescaleDB on this cluster keeps TIMESCALEDB as the effective type, unlike
		// the plain database below.
		assertEquals(DatabaseType.TIMESCALEDB, Database.effectiveType);
		assertTrue(Database.chunkSkippingVerified);
		try (Connection connection = Database.getConnection()) {
			// The underscore is escaped because in LIKE it would match any single character.
			assertEquals("3", value(connection, "SELECT count(*) FROM _timescaledb_catalog.hypertable WHERE table_name LIKE 'ts\\_%'"));
		}
		// The read connection, once passed through acquirePostOpenReadConnection, has JIT off and
		// chunk skipping on for its session.
		try (Connection lookup = CoreProtectRuntime.acquirePostOpenReadConnection(Database.getReadOnlyConnection())) {
			assertEquals("off", value(lookup, "SHOW jit"));
			assertEquals("on", value(lookup, "SHOW timescaledb.enable_chunk_skipping"));
		}
	}

	@Test
	void nextStartUpRepairsAMissingChunkStatisticsRow() throws Exception {
		startUp("database-type: timescaledb", "table-prefix: repair_");
		String stats = "SELECT count(*) FROM _timescaledb_catalog.chunk_column_stats WHERE chunk_id > 0";
		try (Connection connection = Database.getConnection(); Statement statement = connection.createStatement()) {
			statement.execute("INSERT INTO repair_chat (time, user_name, data) VALUES (100, 'Steve', 'hi'), (200000, 'Steve', 'bye')");
			// Counted before a statistics row is removed, to compare with the count after the
			// repair.
			String before = value(connection, stats);
			statement.execute("DELETE FROM _timescaledb_catalog.chunk_column_stats WHERE id = (SELECT max(id) FROM _timescaledb_catalog.chunk_column_stats)");
			// A second start-up with the same prefix finds the gap and repairs it.
			startUp("database-type: timescaledb", "table-prefix: repair_");
			assertTrue(logged("repairing automatically"), log::toString);
			assertEquals(before, value(connection, stats));
			assertTrue(Database.chunkSkippingVerified);
		}
	}

	@Test
	void verifyWithChunkSkippingOffFailsWithTheManualRepairSql() throws Exception {
		startUp("database-type: timescaledb", "table-prefix: manual_");
		try (Connection connection = Database.getConnection(); Statement statement = connection.createStatement()) {
			statement.execute("INSERT INTO manual_block (time, user_name, data) VALUES (100, 'Alex', 'stone')");
			statement.execute("DELETE FROM _timescaledb_catalog.chunk_column_stats WHERE id = (SELECT max(id) FROM _timescaledb_catalog.chunk_column_stats)");
			// Called directly on this connection, verifyOrRepair returns false and leaves the gap.
			// It logs SQL that sets chunk skipping on for the transaction and calls
			// disable_chunk_skipping on the table's rowid column.
			assertFalse(PostgresChunkSkipping.verifyOrRepair(connection, "manual_"));
			assertTrue(logged("Manual repair SQL: BEGIN; SET LOCAL timescaledb.enable_chunk_skipping = on; SELECT disable_chunk_skipping('public.manual_block', 'rowid'"), log::toString);
			assertEquals(1, PostgresChunkSkipping.gaps(connection, "manual_").size());
		}
	}

	@Test
	void withoutTheExtensionTimescaleGoesOnAsPlainPostgres() throws Exception {
		startUp("database-type: postgresql");
		try (Connection connection = Database.getConnection(); Statement statement = connection.createStatement()) {
			// The new role owns a new database; the second start-up connects to it and reports
			// TimescaleDB as not available there.
			statement.execute("CREATE ROLE plain LOGIN");
			statement.execute("CREATE DATABASE plain OWNER plain");
		}
		startUp("database-type: timescaledb", "postgres-database: plain", "postgres-username: plain");
		assertTrue(logged("TimescaleDB is not available"), log::toString);
		assertEquals(DatabaseType.POSTGRESQL, Database.effectiveType);
		try (Connection connection = Database.getConnection()) {
			// Without a table-prefix line the tables get the hp_ prefix, and start-up created
			// hp_command empty.
			assertEquals("0", value(connection, "SELECT count(*) FROM hp_command"));
		}
	}

	@Test
	void tuningHintsAndLockCapacityOnTheClusterAsStarted() throws Exception {
		startUp("database-type: timescaledb", "table-prefix: tuning_");
		try (Connection connection = Database.getConnection(); Statement statement = connection.createStatement()) {
			statement.execute("INSERT INTO tuning_block (time, user_name, data) VALUES (100, 'Alex', 'stone')");
			// These four hints hold for a cluster on PostgreSQL's default settings, such as
			// shared_buffers 128MB and max_locks_per_transaction 64.
			List<String> hints = PostgresMaintenance.checkStartupTuningDiagnostics(connection, DatabaseType.TIMESCALEDB, null, true).hints();
			assertEquals(4, hints.size(), hints::toString);
			assertTrue(hints.get(0).startsWith("jit = on"));
			assertTrue(hints.get(1).startsWith("timescaledb.enable_chunk_skipping = off by default"));
			assertEquals("shared_buffers = 128MB is low (recommended >= 1GB)", hints.get(2));
			assertEquals("max_locks_per_transaction = 64 (recommended >= 4096)", hints.get(3));
			assertTrue(logged("timescaledb.enable_chunk_skipping = on (chunk statistics verified)"), log::toString);
			// Read so that the expected lock-capacity message can name the exact chunk count.
			String chunks = value(connection, "SELECT count(*) FROM timescaledb_information.chunks WHERE hypertable_schema = current_schema()");
			assertTrue(PostgresMaintenance.checkTimescaleLockCapacity(connection).insufficient());
			assertTrue(logged("max_locks_per_transaction = 64 is too low (TimescaleDB currently has " + chunks + " chunks"), log::toString);
		}
	}
}
