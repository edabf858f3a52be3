/*
 * Checks PostgreSQL and TimescaleDB server settings at startup and logs tuning warnings. Settings
 * and the chunk count are read through the given connection by small query helpers. When the
 * connection is inside a transaction, each read is wrapped in a savepoint, so a failed read is
 * rolled back to that savepoint and leaves the caller's transaction usable. Each read returns null
 * on failure. The lock check compares max_locks_per_transaction with the chunk count using the
 * pure static math methods. The startup check gathers jit, shared_buffers, lock and chunk skipping
 * values, asks PostgresTuningGenerator for a recommendation, and returns the hints it built and
 * logged.
 */
package top.privilor.hyperprotect.database.postgres;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import net.coreprotect.database.DatabaseType;

public final class PostgresMaintenance {

	private static final Logger LOGGER = Logger.getLogger("HyperProtect");

	public static final int MIN_SAFE_MAX_LOCKS_PER_TRANSACTION = 512;
	public static final int DEFAULT_RECOMMENDED_MAX_LOCKS_PER_TRANSACTION = 4096;
	/**
	 * Per-slot byte estimate used by estimateLockTableShmemMiB to size the shared lock table.
	 */
	public static final long ESTIMATED_BYTES_PER_LOCK_SLOT = 350L;

	/**
	 * 256 MiB; a shared_buffers value below this adds a startup hint.
	 */
	public static final long MIN_RECOMMENDED_SHARED_BUFFERS_BYTES = 256L * 1024L * 1024L;

	/**
	 * Snapshot of what the startup check read and concluded; any setting that could not be read is
	 * null.
	 */
	public record StartupTuningDiagnostics(
		DatabaseType effectiveMode,
		String jitSetting,
		String chunkSkippingSetting,
		Integer maxLocksPerTransaction,
		Long sharedBuffersBytes,
		PostgresTuningGenerator.TuningRecommendation recommendation,
		List<String> hints
	) {
		public boolean hasHints() {
			return hints != null && !hints.isEmpty();
		}
	}

	/**
	 * Result of evaluateLockCapacity; insufficient is true when the server's
	 * max_locks_per_transaction is below requiredMinimum.
	 */
	public record LockCapacityDiagnostic(
		int maxLocksPerTransaction,
		int maxConnections,
		long chunkCount,
		int requiredMinimum,
		int recommendedMaxLocks,
		long estimatedRecommendedShmemMiB,
		boolean insufficient
	) {

		public String toWarningMessage() {
			return String.format(
				"WARNING: PostgreSQL max_locks_per_transaction = %d is too low (TimescaleDB currently has %d chunks; " +
				"safe minimum is at least %d). Queries spanning many chunks (such as /hp near or /hp l) may fail with " +
				"'out of shared memory: You might need to increase max_locks_per_transaction'. Set max_locks_per_transaction = %d " +
				"in postgresql.conf (or conf.d/99-hyperprotect.conf) (~%d MiB estimated shared memory for max_connections = %d) and restart PostgreSQL.",
				maxLocksPerTransaction,
				chunkCount,
				requiredMinimum,
				recommendedMaxLocks,
				estimatedRecommendedShmemMiB,
				maxConnections
			);
		}

		@Deprecated
		public String toChineseWarning() {
			// Returns exactly the same text as toWarningMessage.
			return toWarningMessage();
		}
	}

	private PostgresMaintenance() {
		throw new IllegalStateException("Maintenance utility class");
	}

	/**
	 * Clamps a negative chunk count to 0 and connections to at least 1. The required minimum is
	 * the larger of 512 and twice the chunk count, capped at Integer.MAX_VALUE. For example, 300
	 * chunks need 600, so a server at 512 is insufficient; the recommendation stays 4096, which
	 * with 100 connections is estimated at about 189 MiB.
	 */
	public static LockCapacityDiagnostic evaluateLockCapacity(int maxLocksPerTransaction, int maxConnections, long chunkCount) {
		long safeChunks = Math.max(0, chunkCount);
		int safeConnections = Math.max(1, maxConnections);
		int requiredMin = (int) Math.min(Integer.MAX_VALUE, Math.max(MIN_SAFE_MAX_LOCKS_PER_TRANSACTION, safeChunks * 2));
		int recommended = recommendedMaxLocksPerTransaction(safeChunks);
		long shmemMiB = estimateLockTableShmemMiB(recommended, safeConnections);
		boolean insufficient = maxLocksPerTransaction < requiredMin;
		return new LockCapacityDiagnostic(maxLocksPerTransaction, safeConnections, safeChunks, requiredMin, recommended, shmemMiB, insufficient);
	}

	// Doubles from the default until it covers two locks per chunk, capped at 65536.
	public static int recommendedMaxLocksPerTransaction(long chunkCount) {
		long safeChunks = Math.max(0, chunkCount);
		long target = Math.max(DEFAULT_RECOMMENDED_MAX_LOCKS_PER_TRANSACTION, safeChunks * 2);
		int tier = DEFAULT_RECOMMENDED_MAX_LOCKS_PER_TRANSACTION;
		while (tier < target && tier < 65_536) tier <<= 1;
		return tier;
	}

	// Adds a fixed allowance of extra backend slots to max_connections and rounds up to whole MiB.
	public static long estimateLockTableShmemMiB(int maxLocksPerTransaction, int maxConnections) {
		long effectiveBackends = Math.max(1L, maxConnections) + 38L;
		// maxLocksPerTransaction is widened to long by the multiplication. For example, 16384
		// locks with 100 connections is 16384 * 138 * 350 = 791,347,200 bytes, which rounds up to
		// 755 MiB.
		long totalBytes = Math.max(1, maxLocksPerTransaction) * effectiveBackends * ESTIMATED_BYTES_PER_LOCK_SLOT;
		return Math.max(1L, (totalBytes + (1024L * 1024L) - 1) / (1024L * 1024L));
	}

	public static LockCapacityDiagnostic checkTimescaleLockCapacity(Connection connection) {
		return checkTimescaleLockCapacity(connection, LOGGER);
	}

	/**
	 * Returns null without logging if any of the three reads fails or gives a non-positive value.
	 * Otherwise it returns the diagnostic and logs a warning only when capacity is insufficient.
	 */
	static LockCapacityDiagnostic checkTimescaleLockCapacity(Connection connection, Logger logger) {
		Objects.requireNonNull(connection, "connection");
		Logger targetLogger = logger != null ? logger : LOGGER;

		Integer maxLocks = queryIntSetting(connection, "SHOW max_locks_per_transaction");
		if (maxLocks == null || maxLocks <= 0) return null;

		Integer maxConnections = queryIntSetting(connection, "SHOW max_connections");
		if (maxConnections == null || maxConnections <= 0) return null;

		Long chunkCount = queryChunkCount(connection);
		if (chunkCount == null) return null;

		LockCapacityDiagnostic diagnostic = evaluateLockCapacity(maxLocks, maxConnections, chunkCount);
		if (diagnostic.insufficient()) targetLogger.warning(diagnostic.toWarningMessage());
		return diagnostic;
	}

	public static StartupTuningDiagnostics checkStartupTuningDiagnostics(Connection connection, DatabaseType effectiveMode) {
		return checkStartupTuningDiagnostics(connection, effectiveMode, LOGGER);
	}

	static StartupTuningDiagnostics checkStartupTuningDiagnostics(Connection connection, DatabaseType effectiveMode, Logger logger) {
		return checkStartupTuningDiagnostics(connection, effectiveMode, logger, false);
	}

	static StartupTuningDiagnostics checkStartupTuningDiagnostics(Connection connection, DatabaseType effectiveMode, Logger logger, boolean chunkSkippingVerified) {
		Objects.requireNonNull(connection, "connection");
		// A null or non-PostgreSQL mode is treated as DatabaseType.POSTGRESQL.
		DatabaseType resolvedMode = effectiveMode != null && effectiveMode.isPostgreSQL() ? effectiveMode : DatabaseType.POSTGRESQL;
		Logger targetLogger = logger != null ? logger : LOGGER;

		// Falls back to individual SHOW queries when the batched pg_settings lookup yields nothing.
		Map<String, String> settings = querySettingsBatch(connection,
			resolvedMode.isTimescaleDB()
				? "'jit','shared_buffers','max_locks_per_transaction','timescaledb.enable_chunk_skipping'"
				: "'jit','shared_buffers','max_locks_per_transaction'");
		// Each value falls back to its own SHOW query only when the whole batch returned null. A
		// name missing from a non-null batch just yields null.
		String jit = settings != null ? settings.get("jit") : queryStringSetting(connection, "SHOW jit");
		String rawSharedBuffers = settings != null ? settings.get("shared_buffers") : queryStringSetting(connection, "SHOW shared_buffers");
		Long sharedBuffersBytes = PostgresTuningGenerator.parsePostgresSizeBytes(rawSharedBuffers);
		Integer maxLocks = settings != null
			? parseOptionalInt(settings.get("max_locks_per_transaction"))
			: queryIntSetting(connection, "SHOW max_locks_per_transaction");

		String chunkSkipping = resolvedMode.isTimescaleDB()
			? (settings != null ? settings.get("timescaledb.enable_chunk_skipping") : queryStringSetting(connection, "SHOW timescaledb.enable_chunk_skipping"))
			: null;

		// The memory budget is 4 GiB unless shared_buffers is at least 512 MiB; then it is three
		// times shared_buffers, but never below 4 GiB. For example, 2 GiB of shared_buffers gives
		// a 6 GiB budget.
		long estimatedBudgetBytes = sharedBuffersBytes != null && sharedBuffersBytes >= 512L * 1024L * 1024L
			? Math.max(4L * 1024L * 1024L * 1024L, sharedBuffersBytes * 3L)
			: 4L * 1024L * 1024L * 1024L;
		// Uses the host running the plugin, counting at least two cores.
		int cores = Math.max(2, Runtime.getRuntime().availableProcessors());
		PostgresTuningGenerator.TuningRecommendation rec = PostgresTuningGenerator.compute(estimatedBudgetBytes, cores, resolvedMode);

		List<String> hints = new ArrayList<>(4);
		if (jit != null && "on".equalsIgnoreCase(jit.trim())) {
			hints.add("jit = on for this session (HyperProtect lookup connections already set jit = off)");
		}
		if (resolvedMode.isTimescaleDB() && chunkSkipping != null && "off".equalsIgnoreCase(chunkSkipping.trim())) {
			hints.add("timescaledb.enable_chunk_skipping = off by default (plugin sessions use the startup verification result; check missing statistics before enabling it for other clients)");
		}
		if (sharedBuffersBytes != null && sharedBuffersBytes < MIN_RECOMMENDED_SHARED_BUFFERS_BYTES) {
			hints.add("shared_buffers = " + rawSharedBuffers.trim() + " is low (recommended >= " + PostgresTuningGenerator.formatPostgresSize(rec.sharedBuffersBytes()) + ")");
		}
		// The hint triggers below 512 but recommends the generator's value, which can be much
		// higher.
		if (maxLocks != null && maxLocks > 0 && maxLocks < MIN_SAFE_MAX_LOCKS_PER_TRANSACTION) {
			hints.add("max_locks_per_transaction = " + maxLocks + " (recommended >= " + rec.recommendedMaxLocksPerTransaction() + ")");
		}

		// Copied so the returned record holds an unmodifiable list, and the warning is logged only
		// when at least one hint exists.
		List<String> immutableHints = List.copyOf(hints);
		if (!immutableHints.isEmpty()) {
			targetLogger.warning("PostgreSQL startup tuning hints: " + String.join("; ", immutableHints) + ". " + rec.toConciseStartupHint(chunkSkippingVerified));
		}

		return new StartupTuningDiagnostics(resolvedMode, jit, chunkSkipping, maxLocks, sharedBuffersBytes, rec, immutableHints);
	}

	/**
	 * Trims the text; null, blank or non-numeric input gives null.
	 */
	private static Integer parseOptionalInt(String raw) {
		if (raw == null || raw.isBlank()) return null;
		try {
			return Integer.parseInt(raw.trim());
		} catch (NumberFormatException ignored) {
			return null;
		}
	}

	// Reads the configured chunk skipping default rather than this session's value; other settings use the session value.
	private static Map<String, String> querySettingsBatch(Connection connection, String quotedNameList) {
		// The name list is pasted into the SQL text, so callers pass already quoted literals.
		String sql = "SELECT name, CASE WHEN name = 'timescaledb.enable_chunk_skipping' THEN COALESCE(NULLIF(reset_val, ''), setting) ELSE current_setting(name, true) END FROM pg_settings WHERE name = ANY (ARRAY[" + quotedNameList + "])";
		Savepoint savepoint = null;
		try {
			// Under auto-commit no savepoint is made, and the release and rollback helpers then do
			// nothing.
			if (!connection.getAutoCommit()) savepoint = connection.setSavepoint();
			Map<String, String> result = null;
			try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
				if (rs != null) {
					result = new HashMap<>();
					while (rs.next()) {
						String name = rs.getString(1);
						String value = rs.getString(2);
						// Null or blank values are dropped, so a key's absence means unknown.
						if (name != null && value != null && !value.isBlank()) result.put(name.trim(), value.trim());
					}
				}
			}
			releaseQuietly(connection, savepoint);
			// An empty map is turned into null so the caller falls back to individual SHOW
			// queries.
			return result == null || result.isEmpty() ? null : result;
		} catch (SQLException ignored) {
			rollbackAndReleaseQuietly(connection, savepoint);
		}
		return null;
	}

	/**
	 * Returns the trimmed first column of the first row, or null when there is no row, the value
	 * is blank, or the query fails.
	 */
	private static String queryStringSetting(Connection connection, String sql) {
		Savepoint savepoint = null;
		try {
			if (!connection.getAutoCommit()) savepoint = connection.setSavepoint();
			try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
				String value = null;
				if (rs != null && rs.next()) {
					String raw = rs.getString(1);
					if (raw != null && !raw.isBlank()) value = raw.trim();
				}
				releaseQuietly(connection, savepoint);
				return value;
			}
		} catch (SQLException ignored) {
			rollbackAndReleaseQuietly(connection, savepoint);
		}
		return null;
	}

	private static Integer queryIntSetting(Connection connection, String sql) {
		String raw = queryStringSetting(connection, sql);
		if (raw == null) return null;
		try {
			// Any value that is not a plain integer, such as one with a unit suffix, yields null.
			return Integer.parseInt(raw);
		} catch (NumberFormatException ignored) {
			return null;
		}
	}

	private static Long queryChunkCount(Connection connection) {
		// Counts only chunks whose hypertable lives in the current schema.
		String sql = "SELECT COUNT(*) FROM timescaledb_information.chunks WHERE hypertable_schema = current_schema()";
		Savepoint savepoint = null;
		try {
			if (!connection.getAutoCommit()) savepoint = connection.setSavepoint();
			try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
				Long count = rs != null && rs.next() ? Long.valueOf(rs.getLong(1)) : null;
				// A SQL NULL or negative count is reported as unknown (null) rather than zero.
				if (count != null && (rs.wasNull() || count < 0L)) count = null;
				releaseQuietly(connection, savepoint);
				return count;
			}
		} catch (SQLException ignored) {
			rollbackAndReleaseQuietly(connection, savepoint);
		}
		return null;
	}

	/**
	 * Errors while releasing are ignored; the result already read is still returned.
	 */
	private static void releaseQuietly(Connection connection, Savepoint savepoint) {
		if (savepoint != null) {
			try {
				connection.releaseSavepoint(savepoint);
			} catch (SQLException ignored) {
			}
		}
	}

	/**
	 * Rolls back to the savepoint first so the caller's transaction can continue after a failed
	 * read, then releases it; errors here are ignored.
	 */
	private static void rollbackAndReleaseQuietly(Connection connection, Savepoint savepoint) {
		if (savepoint != null) {
			try {
				connection.rollback(savepoint);
				connection.releaseSavepoint(savepoint);
			} catch (SQLException ignored) {
			}
		}
	}
}
