#!/bin/bash
# Runs a command beside a throwaway PostgreSQL 15 cluster on localhost:$PGPORT (default 5432), with
# the TimescaleDB stand-in (stubs/timescaledb) installed and preloaded, and JAVA_HOME set to
# Temurin 25. Installs Debian's postgresql and postgresql-server-dev-15 when missing. The tests
# find the cluster through PGHOST, PGPORT, PGUSER and PGDATABASE; it is removed on exit.
set -euo pipefail
cd "$(dirname "$0")/.."
SUDO=$([ "$(id -u)" = 0 ] || echo sudo)
PG=/usr/lib/postgresql/15/bin
if [ ! -x $PG/initdb ] || [ ! -f /usr/include/postgresql/15/server/postgres.h ]; then
    $SUDO apt-get update -q && $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql-15 postgresql-server-dev-15 make gcc
fi
make -s -C stubs/timescaledb with_llvm=no PG_CONFIG=$PG/pg_config
$SUDO make -s -C stubs/timescaledb with_llvm=no PG_CONFIG=$PG/pg_config install

export JAVA_HOME=${JAVA_HOME_25:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
export PATH="$JAVA_HOME/bin:$PATH" PGHOST=localhost PGPORT=${PGPORT:-5432} PGUSER=postgres PGDATABASE=hyperprotect
DATA=$(mktemp -d /tmp/hyperprotect-pg.XXXXXX)
as_postgres() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
[ "$(id -u)" = 0 ] && chown postgres "$DATA"
as_postgres $PG/initdb -D "$DATA" -U postgres -A trust >/dev/null
as_postgres $PG/pg_ctl -D "$DATA" -l "$DATA/log" -w -o "-p $PGPORT -k $DATA -c listen_addresses=localhost -c shared_preload_libraries=timescaledb" start >/dev/null
trap 'as_postgres $PG/pg_ctl -D "$DATA" -m fast stop >/dev/null; rm -rf "$DATA"' EXIT
$PG/psql -q -d postgres -c "CREATE DATABASE hyperprotect"
"$@"
