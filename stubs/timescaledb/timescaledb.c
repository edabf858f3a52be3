/*
 * Stand-in for TimescaleDB, which is not served here. Preloaded through shared_preload_libraries,
 * it only defines the setting timescaledb.enable_chunk_skipping; timescaledb--0.1.sql holds the rest.
 */
#include "postgres.h"
#include "fmgr.h"
#include "utils/guc.h"

PG_MODULE_MAGIC;

static bool enable_chunk_skipping = false;

void _PG_init(void);

void
_PG_init(void)
{
	DefineCustomBoolVariable("timescaledb.enable_chunk_skipping",
							 "Enable chunk skipping functionality",
							 NULL, &enable_chunk_skipping, false,
							 PGC_USERSET, 0, NULL, NULL, NULL);
	MarkGUCPrefixReserved("timescaledb");
}
