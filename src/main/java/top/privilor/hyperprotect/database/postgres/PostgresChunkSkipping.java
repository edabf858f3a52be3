/*
 * Finds and repairs TimescaleDB hypertable chunks that lack per-column chunk skipping statistics,
 * for the plugin's event tables in the current schema. gaps runs the catalog query and returns one
 * Gap per table and column. verifyOrRepair runs gaps inside a transaction (its own, or a savepoint
 * in the caller's), rebuilds the listed columns, then runs gaps again to confirm nothing is left.
 * Any failure rolls the work back and logs manual repair SQL from buildManualRepairSql, and the
 * caller gets false rather than an exception.
 */
package top.privilor.hyperprotect.database.postgres;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.stream.Collectors;

final class PostgresChunkSkipping {

	private static final Logger LOGGER = Logger.getLogger("HyperProtect");
	// Counts live chunks lacking a chunk_column_stats row for each column with chunk skipping enabled.
	private static final String MISSING = """
			SELECT format('%I.%I', h.schema_name, h.table_name), r.column_name, count(*)
			FROM _timescaledb_catalog.hypertable h
			JOIN _timescaledb_catalog.chunk_column_stats r ON r.hypertable_id = h.id
			    AND (r.chunk_id IS NULL OR r.chunk_id = 0)
			JOIN _timescaledb_catalog.chunk c ON c.hypertable_id = h.id
			WHERE h.schema_name = current_schema() AND h.table_name::text = ANY (?::text[])
			  AND NOT coalesce((to_jsonb(c)->>'dropped')::boolean, false)
			  AND NOT EXISTS (SELECT 1 FROM _timescaledb_catalog.chunk_column_stats s
			      WHERE s.hypertable_id = h.id AND s.chunk_id = c.id AND s.column_name = r.column_name)
			GROUP BY h.schema_name, h.table_name, r.column_name ORDER BY 1, 2
			""";

	/**
	 * One result row of MISSING: the schema-qualified, identifier-quoted table name, the column,
	 * and how many live chunks have no statistics row for it.
	 */
	record Gap(String table, String column, long missing) {}

	private PostgresChunkSkipping() {}

	static List<Gap> gaps(Connection connection, String prefix) throws SQLException {
		String safePrefix = PostgresSchema.validatePrefix(prefix).toLowerCase(Locale.ROOT);
		// Builds the text[] parameter: the lowercased prefix joined to each event table name,
		// matched against h.table_name in the current schema only.
		String[] tables = PostgresSchema.ALL_EVENT_TABLES.stream().map(t -> safePrefix + t).toArray(String[]::new);
		List<Gap> gaps = new ArrayList<>();
		try (PreparedStatement query = connection.prepareStatement(MISSING)) {
			if (query == null) throw new SQLException("Unable to prepare chunk_column_stats verification query");
			Array tableArray = connection.createArrayOf("text", tables);
			if (tableArray == null) throw new SQLException("Unable to create PostgreSQL text[] parameter for chunk_column_stats verification");
			try {
				query.setArray(1, tableArray);
				try (ResultSet rs = query.executeQuery()) {
					if (rs == null) throw new SQLException("chunk_column_stats verification query returned no result set");
					while (rs.next()) gaps.add(new Gap(rs.getString(1), rs.getString(2), rs.getLong(3)));
				}
			} finally {
				// Runs in finally so the driver array is freed even when the query throws; a
				// failure to free is ignored.
				freeQuietly(tableArray);
			}
		}
		return gaps;
	}

	static boolean verifyOrRepair(Connection connection, String prefix) throws SQLException {
		// If auto-commit is on, this method opens and later commits its own transaction; otherwise
		// it joins the caller's transaction through a savepoint.
		boolean ownTransaction = connection.getAutoCommit();
		if (ownTransaction) connection.setAutoCommit(false);
		Savepoint savepoint = ownTransaction ? null : connection.setSavepoint();
		List<Gap> detectedGaps = List.of();
		try {
			if (ownTransaction) {
				try (Statement limits = connection.createStatement()) {
					// SET LOCAL limits apply only to a transaction this method owns, and they
					// lapse at commit or rollback.
					limits.execute("SET LOCAL lock_timeout = '5s'");
					limits.execute("SET LOCAL statement_timeout = '30s'");
				}
			}
			detectedGaps = gaps(connection, prefix);
			if (!detectedGaps.isEmpty()) {
				long missingCount = detectedGaps.stream().mapToLong(Gap::missing).sum();
				LOGGER.warning("Detected " + missingCount + " missing TimescaleDB chunk_column_stats entries across " + detectedGaps.size() + " column(s): " + detectedGaps + "; repairing automatically.");
				rebuild(connection, detectedGaps);
				// Runs the check again after the rebuild, so success means the catalog now shows
				// no gaps.
				List<Gap> remaining = gaps(connection, prefix);
				if (!remaining.isEmpty()) {
					// Swapping in the remaining gaps makes the manual repair hint list only what
					// is still missing.
					detectedGaps = remaining;
					throw new SQLException("Chunk statistics still missing after rebuild: " + remaining);
				}
			}
			if (ownTransaction) {
				connection.commit();
			} else if (savepoint != null) {
				connection.releaseSavepoint(savepoint);
			}
			if (!detectedGaps.isEmpty()) {
				LOGGER.info("Verified TimescaleDB chunk_column_stats after automatically repairing " + detectedGaps.stream().mapToLong(Gap::missing).sum() + " missing entries.");
			}
			return true;
		} catch (SQLException | RuntimeException failure) {
			if (ownTransaction) {
				connection.rollback();
			} else if (savepoint != null) {
				connection.rollback(savepoint);
				connection.releaseSavepoint(savepoint);
			}
			// The hint is added only when gaps were found before the failure; a failure in the
			// first check logs no SQL.
			String manualHint = detectedGaps.isEmpty() ? "" : " Manual repair SQL: " + buildManualRepairSql(detectedGaps);
			LOGGER.warning("Could not verify or repair TimescaleDB chunk statistics: " + failure.getMessage() + manualHint);
			return false;
		} finally {
			// Restores auto-commit on every path, after the commit or rollback above has ended the
			// transaction.
			if (ownTransaction) connection.setAutoCommit(true);
		}
	}

	/**
	 * Builds one transaction script with a disable and enable pair per gap, with unqualified
	 * function names. For example, one gap (s.t, c) yields BEGIN; SET LOCAL ...; SELECT
	 * disable_chunk_skipping('s.t', 'c', if_not_exists => TRUE); SELECT
	 * enable_chunk_skipping(...); COMMIT;. Returns an empty string for null or empty input.
	 */
	static String buildManualRepairSql(List<Gap> gaps) {
		if (gaps == null || gaps.isEmpty()) return "";
		StringBuilder sql = new StringBuilder("BEGIN; SET LOCAL timescaledb.enable_chunk_skipping = on; ");
		sql.append(gaps.stream().map(gap -> {
			String tableLit = escapeLiteral(gap.table());
			String colLit = escapeLiteral(gap.column());
			return "SELECT disable_chunk_skipping('" + tableLit + "', '" + colLit + "', if_not_exists => TRUE); " +
			       "SELECT enable_chunk_skipping('" + tableLit + "', '" + colLit + "', if_not_exists => TRUE);";
		}).collect(Collectors.joining(" ")));
		return sql.append(" COMMIT;").toString();
	}

	// Re-enabling chunk skipping per column makes TimescaleDB recreate the missing per-chunk statistics.
	private static void rebuild(Connection connection, List<Gap> gaps) throws SQLException {
		// Qualifies the function names with the extension's schema; an empty prefix leaves lookup
		// to the search_path.
		String extPrefix = resolveExtensionPrefix(connection);
		String disableSql = "SELECT " + extPrefix + "disable_chunk_skipping(?::regclass, ?::name, if_not_exists => TRUE)";
		String enableSql = "SELECT " + extPrefix + "enable_chunk_skipping(?::regclass, ?::name, if_not_exists => TRUE)";
		try (PreparedStatement disable = connection.prepareStatement(disableSql); PreparedStatement enable = connection.prepareStatement(enableSql)) {
			// Refuses to run in auto-commit mode, so that every pair of calls rolls back as one
			// unit if a later one fails.
			if (connection.getAutoCommit()) throw new SQLException("Chunk repair requires a transaction");
			if (disable == null || enable == null) throw new SQLException("Unable to prepare chunk skipping repair statements");
			for (Gap gap : gaps) {
				// Disable always runs before enable for each gap.
				for (PreparedStatement ddl : List.of(disable, enable)) {
					ddl.setString(1, gap.table());
					ddl.setString(2, gap.column());
					ddl.execute();
				}
			}
		}
	}
	private static String resolveExtensionPrefix(Connection connection) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			if (statement == null) return "";
			try (ResultSet rs = statement.executeQuery("SELECT n.nspname FROM pg_extension e JOIN pg_namespace n ON n.oid = e.extnamespace WHERE e.extname = 'timescaledb'")) {
				if (rs != null && rs.next()) {
					String schema = rs.getString(1);
					// Double quotes inside the schema name are doubled so the quoted identifier
					// stays intact.
					if (schema != null && !schema.isBlank()) return "\"" + schema.replace("\"", "\"\"") + "\".";
				}
			}
		}
		return "";
	}

	private static String escapeLiteral(String value) {
		// Doubles single quotes for use inside a SQL string literal; null becomes an empty string.
		return value == null ? "" : value.replace("'", "''");
	}

	private static void freeQuietly(Array array) {
		try { array.free(); } catch (SQLException ignored) {}
	}
}
