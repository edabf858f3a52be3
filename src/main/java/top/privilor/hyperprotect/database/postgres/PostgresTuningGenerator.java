/*
 * Turns a memory budget and a core count into recommended PostgreSQL settings, and reads and writes
 * sizes in PostgreSQL's own notation ("128MB", "1GB").
 */
package top.privilor.hyperprotect.database.postgres;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.coreprotect.database.DatabaseType;

public final class PostgresTuningGenerator {

	private static final List<String> UNITS = List.of("B", "kB", "MB", "GB", "TB");
	private static final Pattern SIZE = Pattern.compile("(\\d+)\\s*(B|kB|MB|GB|TB)");

	public record TuningRecommendation(DatabaseType mode, long sharedBuffersBytes, int maxParallelWorkers, int recommendedMaxLocksPerTransaction) {

		/** One line naming the settings; on TimescaleDB, chunk skipping only once verified. */
		public String toConciseStartupHint(boolean chunkSkippingVerified) {
			String hint = "Suggested: shared_buffers = " + formatPostgresSize(sharedBuffersBytes) + ", max_parallel_workers = " + maxParallelWorkers
				+ ", max_locks_per_transaction = " + recommendedMaxLocksPerTransaction + ", jit = off";
			if (!mode.isTimescaleDB()) return hint + ".";
			return hint + (chunkSkippingVerified
				? ", timescaledb.enable_chunk_skipping = on (chunk statistics verified)."
				: "; keep timescaledb.enable_chunk_skipping = off until the chunk statistics verify.");
		}
	}

	private PostgresTuningGenerator() {}

	/** Null for null, blank or unreadable text. */
	public static Long parsePostgresSizeBytes(String text) {
		if (text == null) return null;
		Matcher matcher = SIZE.matcher(text.trim());
		if (!matcher.matches()) return null;
		int unit = UNITS.indexOf(matcher.group(2));
		try {
			return Long.parseLong(matcher.group(1)) << (10 * unit);
		} catch (NumberFormatException tooLong) {
			return null;
		}
	}

	/** In the largest unit that divides the size, so 1073741824 gives "1GB". */
	public static String formatPostgresSize(long bytes) {
		int unit = 0;
		while (unit < UNITS.size() - 1 && bytes != 0 && bytes % 1024 == 0) {
			bytes /= 1024;
			unit++;
		}
		return bytes + UNITS.get(unit);
	}

	public static TuningRecommendation compute(long budgetBytes, int cores, DatabaseType mode) {
		int maxLocks = mode.isTimescaleDB()
			? PostgresMaintenance.DEFAULT_RECOMMENDED_MAX_LOCKS_PER_TRANSACTION
			: PostgresMaintenance.MIN_SAFE_MAX_LOCKS_PER_TRANSACTION;
		return new TuningRecommendation(mode, budgetBytes / 4, cores, maxLocks);
	}
}
