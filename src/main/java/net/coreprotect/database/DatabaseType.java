package net.coreprotect.database;

public enum DatabaseType {
    POSTGRESQL,
    TIMESCALEDB;

    /** TimescaleDB runs inside PostgreSQL, so both count. */
    public boolean isPostgreSQL() {
        return true;
    }

    public boolean isTimescaleDB() {
        return this == TIMESCALEDB;
    }
}
