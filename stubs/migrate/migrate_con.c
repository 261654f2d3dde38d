/*
 * migrate_con.c - stands in for the outside program "migrate_con" of the old index format, which
 * dumps the content of a range of fragments. This is NOT the real program. It was written only
 * from the Java that reads its output (com.weldero.search.migration.Migrate and
 * MigrationSubIndexIterator) and reads the stand-in's own plain old-index layout (oldindex.h).
 *
 * Run in the old index directory as
 *     migrate_con -start S -end E -log LOGFILE livelink.ctl
 * for the fragments at 0-based positions S to E (inclusive) of the config file. It writes to
 * stdout (numbers are variable length, 7 bits at a time, low bits first, high bit = more follows;
 * names and words end with a 0 byte):
 *     number of fragments, then for each: its content size in MB (rounded up), its name
 *     then for each fragment, one sub-index:
 *         base id + 1          the partition's id of the fragment's first object, plus 1
 *         for each word, in byte order:
 *             word, then its postings (object id - base id, token offset in the object) in
 *             increasing order, then 0 0
 *         an empty word (a lone 0 byte)
 *         an empty region name (a lone 0 byte): the plain layout has no regions
 * Objects are numbered in the partition from 0, fragment after fragment, in .met line order.
 * A few lines go to LOGFILE. Exit status 0, or a status of oldindex.h.
 */
#include "oldindex.h"

typedef struct {
    char *word;
    long id;
    long off;
} posting;

static int cmp_posting(const void *a, const void *b)
{
    const posting *p = a, *q = b;
    int c = strcmp(p->word, q->word); /* byte order of the UTF-8 words */
    if (c != 0)
        return c;
    if (p->id != q->id)
        return p->id < q->id ? -1 : 1;
    return p->off < q->off ? -1 : (p->off > q->off);
}

static int dump_fragment(FILE *out, const oi_fragment *f, long base)
{
    posting *p;
    size_t n = 0, i;
    long id;
    char buf[1024];

    p = malloc(((size_t)f->conTokens + 1) * sizeof *p);
    if (p == NULL)
        return OI_NO_MEMORY;
    for (id = 0; (size_t)id < f->con.n; id++) {
        size_t pos = 0;
        long off = 0;
        while (oi_next_token(f->con.v[id], &pos, buf, sizeof buf, 0)) {
            p[n].word = strdup(buf);
            if (p[n].word == NULL)
                return OI_NO_MEMORY;
            p[n].id = id;
            p[n].off = off++;
            n++;
        }
    }
    qsort(p, n, sizeof *p, cmp_posting);

    oi_put_vli(out, (unsigned long long)base + 1);
    for (i = 0; i < n; i++) {
        if (i == 0 || strcmp(p[i].word, p[i - 1].word) != 0) {
            if (i > 0) {
                oi_put_vli(out, 0);
                oi_put_vli(out, 0);
            }
            fputs(p[i].word, out);
            putc(0, out);
        }
        oi_put_vli(out, (unsigned long long)p[i].id);
        oi_put_vli(out, (unsigned long long)p[i].off);
    }
    if (n > 0) {
        oi_put_vli(out, 0);
        oi_put_vli(out, 0);
    }
    putc(0, out); /* end of words */
    putc(0, out); /* no regions */
    for (i = 0; i < n; i++)
        free(p[i].word);
    free(p);
    return OI_OK;
}

int main(int argc, char **argv)
{
    long start, end, base = 0, k;
    const char *log, *ctl;
    oi_index idx;
    char msg[256];
    int st = oi_args(argc, argv, &start, &end, &log, &ctl);

    if (st != OI_OK) {
        fprintf(stderr, "usage: migrate_con -start S -end E -log LOGFILE CTLFILE\n");
        return st;
    }
    st = oi_load(".", ctl, &idx);
    if (st != OI_OK) {
        snprintf(msg, sizeof msg, "cannot read the old index (status %d)", st);
        oi_log(log, "migrate_con", msg);
        return st;
    }
    if (start < 0)
        start = 0;
    if (end >= (long)idx.n)
        end = (long)idx.n - 1;

    oi_put_vli(stdout, (unsigned long long)(end >= start ? end - start + 1 : 0));
    for (k = start; k <= end; k++) {
        oi_put_vli(stdout, (unsigned long long)((idx.f[k].conBytes + (1 << 20) - 1) >> 20));
        fputs(idx.f[k].name, stdout);
        putc(0, stdout);
    }
    for (k = start; k <= end && st == OI_OK; k++) {
        st = dump_fragment(stdout, &idx.f[k], base);
        snprintf(msg, sizeof msg, "fragment %s: %zu objects from id %ld, %lld tokens",
                 idx.f[k].name, idx.f[k].met.n, base, idx.f[k].conTokens);
        oi_log(log, "migrate_con", msg);
        base += (long)idx.f[k].met.n;
    }
    fflush(stdout);
    oi_free(&idx);
    return st;
}
