/*
 * Checks the size helpers of PostgresTuningGenerator. Parsing trims blanks, reads B, kB, MB and TB
 * in powers of 1024, and returns null for null, blank or unknown units. Formatting writes whole
 * units.
 */
package top.privilor.hyperprotect.database.postgres;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class PostgresTuningGeneratorTest {

	@Test
	void parsesAndFormatsPostgresSizes() {
		assertEquals(7L, PostgresTuningGenerator.parsePostgresSizeBytes("7B"));
		assertEquals(512L * 1024, PostgresTuningGenerator.parsePostgresSizeBytes("512kB"));
		assertEquals(128L * 1024 * 1024, PostgresTuningGenerator.parsePostgresSizeBytes(" 128MB "));
		assertEquals(1L << 40, PostgresTuningGenerator.parsePostgresSizeBytes("1TB"));
		assertNull(PostgresTuningGenerator.parsePostgresSizeBytes(null));
		assertNull(PostgresTuningGenerator.parsePostgresSizeBytes(" "));
		assertNull(PostgresTuningGenerator.parsePostgresSizeBytes("128XB"));
		assertEquals("1GB", PostgresTuningGenerator.formatPostgresSize(1L << 30));
		assertEquals("256MB", PostgresTuningGenerator.formatPostgresSize(256L << 20));
		// 1000 is not a multiple of 1024, so it stays in bytes.
		assertEquals("1000B", PostgresTuningGenerator.formatPostgresSize(1000L));
	}
}
