package net.coreprotect.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;

import net.coreprotect.database.DatabaseType;

/** Settings read as plain "key: value" lines from config.yml in the data folder. */
public class Config {
    private static Config global;

    public boolean DEBUG_TIMING = false;
    public DatabaseType DATABASE_TYPE = DatabaseType.POSTGRESQL;
    public String TABLE_PREFIX = "hp_";
    public String POSTGRES_HOST = "localhost";
    public int POSTGRES_PORT = 5432;
    public String POSTGRES_DATABASE = "hyperprotect";
    public String POSTGRES_USERNAME = "postgres";
    public String POSTGRES_PASSWORD = "";

    /** Null until {@link #load(File)} has run. */
    public static Config getGlobal() {
        return global;
    }

    /** Reads config.yml, first written from the jar's copy when missing. */
    public static void load(File dataFolder) throws IOException {
        File file = new File(dataFolder, "config.yml");
        if (!file.exists()) {
            dataFolder.mkdirs();
            try (InputStream defaults = Config.class.getResourceAsStream("/config.yml")) {
                Files.copy(defaults, file.toPath());
            }
        }
        Config config = new Config();
        for (String line : Files.readAllLines(file.toPath())) {
            int colon = line.indexOf(':');
            if (colon < 0 || line.trim().startsWith("#")) {
                continue;
            }
            String value = line.substring(colon + 1).trim();
            switch (line.substring(0, colon).trim()) {
                case "debug-timing" -> config.DEBUG_TIMING = Boolean.parseBoolean(value);
                case "database-type" -> config.DATABASE_TYPE = DatabaseType.valueOf(value.toUpperCase(Locale.ROOT));
                case "table-prefix" -> config.TABLE_PREFIX = value;
                case "postgres-host" -> config.POSTGRES_HOST = value;
                case "postgres-port" -> config.POSTGRES_PORT = Integer.parseInt(value);
                case "postgres-database" -> config.POSTGRES_DATABASE = value;
                case "postgres-username" -> config.POSTGRES_USERNAME = value;
                case "postgres-password" -> config.POSTGRES_PASSWORD = value;
                default -> {
                }
            }
        }
        global = config;
    }
}
