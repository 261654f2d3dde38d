/*
 * migrate_met.c - stands in for the outside program "migrate_met" of the old index format, which
 * dumps the metadata of a range of fragments. This is NOT the real program. It was written only
 * from the Java that reads its output (com.weldero.search.migration.Migrate and
 * MigrateMetadataUtil) and reads the stand-in's own plain old-index layout (oldindex.h).
 *
 * Run in the old index directory as
 *     migrate_met -start S -end E -log LOGFILE livelink.ctl
 * for the fragments at 0-based positions S to E (inclusive) of the config file. It writes to
 * stdout, with numbers variable length (7 bits at a time, low bits first, high bit = more
 * follows):
 *     for each fragment: 0 (a new fragment), then for each object (line of <name>.met):
 *         its id in the partition, counted from 1 over all the fragments of the range
 *         the length of the line in bytes, then the line itself (tagged fields, UTF-8)
 * A line goes to LOGFILE for each fragment. Exit status 0, or a status of oldindex.h.
 */
#include "oldindex.h"

int main(int argc, char **argv)
{
    long start, end, k;
    unsigned long long id = 1;
    const char *log, *ctl;
    oi_index idx;
    char msg[256];
    size_t i;
    int st = oi_args(argc, argv, &start, &end, &log, &ctl);

    if (st != OI_OK) {
        fprintf(stderr, "usage: migrate_met -start S -end E -log LOGFILE CTLFILE\n");
        return st;
    }
    st = oi_load(".", ctl, &idx);
    if (st != OI_OK) {
        snprintf(msg, sizeof msg, "cannot read the old index (status %d)", st);
        oi_log(log, "migrate_met", msg);
        return st;
    }
    if (start < 0)
        start = 0;
    if (end >= (long)idx.n)
        end = (long)idx.n - 1;

    for (k = start; k <= end; k++) {
        oi_fragment *f = &idx.f[k];
        oi_put_vli(stdout, 0);
        for (i = 0; i < f->met.n; i++) {
            size_t len = strlen(f->met.v[i]);
            oi_put_vli(stdout, id++);
            oi_put_vli(stdout, len);
            fwrite(f->met.v[i], 1, len, stdout);
        }
        snprintf(msg, sizeof msg, "fragment %s: %zu objects", f->name, f->met.n);
        oi_log(log, "migrate_met", msg);
    }
    fflush(stdout);
    oi_free(&idx);
    return OI_OK;
}
