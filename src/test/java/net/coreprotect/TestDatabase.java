package net.coreprotect;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Writes a config.yml that points at the throwaway cluster of scripts/with-postgres.sh. */
public final class TestDatabase {
    private TestDatabase() {}

    /** Later lines override earlier ones, so the given lines win over the cluster's. */
    public static void writeConfig(File dataFolder, String... lines) throws IOException {
        dataFolder.mkdirs();
        Files.writeString(new File(dataFolder, "config.yml").toPath(),
                "postgres-host: " + System.getenv().getOrDefault("PGHOST", "localhost") + "\n"
                        + "postgres-port: " + System.getenv().getOrDefault("PGPORT", "5432") + "\n"
                        + String.join("\n", lines) + "\n");
    }
}
