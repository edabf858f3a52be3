-- Stand-in for TimescaleDB, which is not served here: the catalog, the chunks view and the
-- functions HyperProtect reads and calls, under their real names. An insert trigger registers a
-- chunk for each new time bucket of a hypertable, with a statistics row for each column whose
-- chunk skipping is on; the hypertable's own row for a column has chunk_id 0.
\echo Use "CREATE EXTENSION timescaledb" to load this file. \quit

CREATE SCHEMA _timescaledb_catalog;
CREATE SCHEMA timescaledb_information;

CREATE TABLE _timescaledb_catalog.hypertable (
    id serial PRIMARY KEY,
    schema_name name NOT NULL,
    table_name name NOT NULL,
    time_column_name name NOT NULL,
    chunk_time_interval bigint NOT NULL,
    UNIQUE (schema_name, table_name)
);

CREATE TABLE _timescaledb_catalog.chunk (
    id serial PRIMARY KEY,
    hypertable_id integer NOT NULL REFERENCES _timescaledb_catalog.hypertable ON DELETE CASCADE,
    range_start bigint NOT NULL,
    dropped boolean NOT NULL DEFAULT false,
    UNIQUE (hypertable_id, range_start)
);

CREATE TABLE _timescaledb_catalog.chunk_column_stats (
    id serial PRIMARY KEY,
    hypertable_id integer NOT NULL REFERENCES _timescaledb_catalog.hypertable ON DELETE CASCADE,
    chunk_id integer NOT NULL,
    column_name name NOT NULL,
    UNIQUE (hypertable_id, chunk_id, column_name)
);

CREATE VIEW timescaledb_information.chunks AS
    SELECT h.schema_name AS hypertable_schema, h.table_name AS hypertable_name
    FROM _timescaledb_catalog.chunk c JOIN _timescaledb_catalog.hypertable h ON h.id = c.hypertable_id
    WHERE NOT c.dropped;

CREATE FUNCTION _timescaledb_catalog.hypertable_id(relation regclass) RETURNS integer
LANGUAGE sql STABLE AS $$
    SELECT h.id FROM _timescaledb_catalog.hypertable h
    WHERE format('%I.%I', h.schema_name, h.table_name)::regclass = relation
$$;

CREATE FUNCTION _timescaledb_catalog.register_chunk() RETURNS trigger
LANGUAGE plpgsql AS $$
DECLARE
    ht _timescaledb_catalog.hypertable;
    new_chunk integer;
BEGIN
    SELECT * INTO ht FROM _timescaledb_catalog.hypertable WHERE id = TG_ARGV[0]::integer;
    INSERT INTO _timescaledb_catalog.chunk (hypertable_id, range_start)
    VALUES (ht.id, floor((to_jsonb(NEW) ->> ht.time_column_name)::numeric / ht.chunk_time_interval) * ht.chunk_time_interval)
    ON CONFLICT DO NOTHING RETURNING id INTO new_chunk;
    IF new_chunk IS NOT NULL THEN
        INSERT INTO _timescaledb_catalog.chunk_column_stats (hypertable_id, chunk_id, column_name)
        SELECT ht.id, new_chunk, s.column_name FROM _timescaledb_catalog.chunk_column_stats s
        WHERE s.hypertable_id = ht.id AND s.chunk_id = 0;
    END IF;
    RETURN NULL;
END
$$;

CREATE FUNCTION create_hypertable(relation regclass, time_column_name name,
        chunk_time_interval bigint DEFAULT 604800, if_not_exists boolean DEFAULT false) RETURNS integer
LANGUAGE plpgsql AS $$
DECLARE
    ht_id integer := _timescaledb_catalog.hypertable_id(relation);
BEGIN
    IF ht_id IS NOT NULL THEN
        IF NOT if_not_exists THEN
            RAISE EXCEPTION 'table "%" is already a hypertable', relation;
        END IF;
        RAISE NOTICE 'table "%" is already a hypertable, skipping', relation;
        RETURN ht_id;
    END IF;
    INSERT INTO _timescaledb_catalog.hypertable (schema_name, table_name, time_column_name, chunk_time_interval)
    SELECT n.nspname, c.relname, $2, coalesce($3, 604800)
    FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace WHERE c.oid = relation
    RETURNING id INTO ht_id;
    EXECUTE format('CREATE TRIGGER ts_register_chunk AFTER INSERT ON %s FOR EACH ROW EXECUTE FUNCTION _timescaledb_catalog.register_chunk(%s)', relation, ht_id);
    RETURN ht_id;
END
$$;

CREATE FUNCTION enable_chunk_skipping(hypertable regclass, column_name name, if_not_exists boolean DEFAULT false) RETURNS void
LANGUAGE plpgsql AS $$
DECLARE
    ht_id integer := _timescaledb_catalog.hypertable_id(hypertable);
BEGIN
    IF NOT current_setting('timescaledb.enable_chunk_skipping')::boolean THEN
        RAISE EXCEPTION 'chunk skipping functionality disabled, enable it by first setting timescaledb.enable_chunk_skipping to on';
    END IF;
    IF ht_id IS NULL THEN
        RAISE EXCEPTION 'table "%" is not a hypertable', hypertable;
    END IF;
    IF EXISTS (SELECT 1 FROM _timescaledb_catalog.chunk_column_stats s
               WHERE s.hypertable_id = ht_id AND s.chunk_id = 0 AND s.column_name = $2) THEN
        IF NOT if_not_exists THEN
            RAISE EXCEPTION 'chunk skipping is already enabled for column "%"', $2;
        END IF;
        RAISE NOTICE 'chunk skipping is already enabled for column "%", skipping', $2;
        RETURN;
    END IF;
    INSERT INTO _timescaledb_catalog.chunk_column_stats (hypertable_id, chunk_id, column_name)
    SELECT ht_id, 0, $2
    UNION ALL
    SELECT ht_id, c.id, $2 FROM _timescaledb_catalog.chunk c WHERE c.hypertable_id = ht_id AND NOT c.dropped;
END
$$;

CREATE FUNCTION disable_chunk_skipping(hypertable regclass, column_name name, if_not_exists boolean DEFAULT false) RETURNS void
LANGUAGE plpgsql AS $$
BEGIN
    DELETE FROM _timescaledb_catalog.chunk_column_stats s
    WHERE s.hypertable_id = _timescaledb_catalog.hypertable_id(hypertable) AND s.column_name = $2;
    IF NOT FOUND AND NOT if_not_exists THEN
        RAISE EXCEPTION 'chunk skipping is not enabled for column "%"', $2;
    END IF;
END
$$;
