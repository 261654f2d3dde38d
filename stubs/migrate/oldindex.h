/*
 * oldindex.h - shared by the stand-ins for the outside migration programs of the old index
 * format: the JNI library jnimigrate (jnimigrate.c) and the programs migrate_con (migrate_con.c)
 * and migrate_met (migrate_met.c). None of this is the real old format or its real tools; it was
 * written only from the Java callers in com.weldero.search.migration and reads the stand-in's own
 * plainest old-index layout:
 *
 *   OLDDIR/livelink.ctl    first line: the name of the config file, relative to OLDDIR
 *   OLDDIR/<config>        one line per fragment, in index order:
 *                              I <name> <tovalue> <fromtime> <totime> <deletiontime>
 *                          (only the name is used; lines not starting with "I" are ignored)
 *   OLDDIR/<name>.met      the fragment's metadata, one object per line, as tagged fields:
 *                              <OTObject>DataId=1</OTObject><OTName>Report</OTName>
 *   OLDDIR/<name>          the fragment's content, line N is the text of the object on line N of
 *                          <name>.met (missing or short lines mean no content)
 *
 * A token is a run of ASCII letters and digits, lower-cased. The content tokens of an object are
 * numbered from 0 (its offsets); the metadata tokens are those outside the <...> tags.
 * A partition range is a pair of 0-based fragment positions (start, end), both inclusive.
 */
#ifndef OLDINDEX_H
#define OLDINDEX_H

#define _POSIX_C_SOURCE 200809L

#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* status codes returned by getPartitions and used as exit codes by the programs */
enum {
    OI_OK = 0,
    OI_NO_CTL = 1,        /* livelink.ctl missing, unreadable or empty */
    OI_NO_CONFIG = 2,     /* the config file it names is missing or unreadable */
    OI_NO_MET = 3,        /* a fragment's .met file is missing or unreadable */
    OI_BAD_ARGS = 4,      /* programs only: bad command line */
    OI_NO_MEMORY = 5
};

typedef struct {
    char **v;
    size_t n, cap;
} oi_lines;

typedef struct {
    char *name;
    oi_lines met;             /* one object per line */
    oi_lines con;             /* content lines, may be fewer than met.n */
    long long conBytes;
    long long metTokens;
    long long conTokens;
} oi_fragment;

typedef struct {
    oi_fragment *f;
    size_t n, cap;
} oi_index;

static inline int oi_push(oi_lines *l, char *s)
{
    if (l->n == l->cap) {
        size_t c = l->cap ? l->cap * 2 : 16;
        char **v = realloc(l->v, c * sizeof(char *));
        if (v == NULL)
            return OI_NO_MEMORY;
        l->v = v;
        l->cap = c;
    }
    l->v[l->n++] = s;
    return OI_OK;
}

/* Reads a text file into lines without their line ends. Returns -1 if it can't be opened. */
static inline int oi_read_lines(const char *path, oi_lines *out, long long *bytes)
{
    FILE *f = fopen(path, "rb");
    char *line = NULL;
    size_t cap = 0;
    ssize_t len;
    if (f == NULL)
        return -1;
    while ((len = getline(&line, &cap, f)) >= 0) {
        if (bytes)
            *bytes += len;
        while (len > 0 && (line[len - 1] == '\n' || line[len - 1] == '\r'))
            line[--len] = 0;
        if (oi_push(out, strdup(line)) != OI_OK) {
            fclose(f);
            free(line);
            return OI_NO_MEMORY;
        }
    }
    free(line);
    fclose(f);
    return OI_OK;
}

static inline char *oi_join(const char *dir, const char *name)
{
    size_t n = strlen(dir) + strlen(name) + 2;
    char *p = malloc(n);
    if (p)
        snprintf(p, n, "%s/%s", dir, name);
    return p;
}

/* Next token of s from *pos into buf (lower-cased); skipTags skips the text inside <...>. */
static inline int oi_next_token(const char *s, size_t *pos, char *buf, size_t bufsize, int skipTags)
{
    size_t i = *pos, n = 0;
    int inTag = 0;
    for (;;) {
        unsigned char c = (unsigned char)s[i];
        if (c == 0) {
            *pos = i;
            return 0;
        }
        if (skipTags && c == '<')
            inTag = 1;
        else if (skipTags && c == '>')
            inTag = 0;
        else if (!inTag && c < 128 && isalnum(c))
            break;
        i++;
    }
    while (s[i] != 0 && (unsigned char)s[i] < 128 && isalnum((unsigned char)s[i])) {
        if (n + 1 < bufsize)
            buf[n++] = (char)tolower((unsigned char)s[i]);
        i++;
    }
    buf[n] = 0;
    *pos = i;
    return 1;
}

static inline long long oi_count_tokens(const oi_lines *l, int skipTags)
{
    char buf[1024];
    long long n = 0;
    size_t i, pos;
    for (i = 0; i < l->n; i++)
        for (pos = 0; oi_next_token(l->v[i], &pos, buf, sizeof buf, skipTags);)
            n++;
    return n;
}

/* Reads the fragment list and every fragment of the old index in dir. */
static inline int oi_load(const char *dir, const char *ctlName, oi_index *idx)
{
    oi_lines ctl = {0}, cfg = {0};
    char *path;
    size_t i;
    int st;

    memset(idx, 0, sizeof *idx);
    path = oi_join(dir, ctlName);
    if (path == NULL)
        return OI_NO_MEMORY;
    st = oi_read_lines(path, &ctl, NULL);
    free(path);
    if (st != OI_OK || ctl.n == 0 || ctl.v[0][0] == 0)
        return st == OI_NO_MEMORY ? st : OI_NO_CTL;
    path = oi_join(dir, ctl.v[0]);
    if (path == NULL)
        return OI_NO_MEMORY;
    st = oi_read_lines(path, &cfg, NULL);
    free(path);
    if (st != OI_OK)
        return st == OI_NO_MEMORY ? st : OI_NO_CONFIG;

    for (i = 0; i < cfg.n; i++) {
        const char *line = cfg.v[i];
        const char *sp;
        oi_fragment fr;
        char *metName;
        if (line[0] != 'I' || line[1] != ' ')
            continue;
        sp = strchr(line + 2, ' ');
        if (sp == NULL || sp == line + 2)
            continue;
        memset(&fr, 0, sizeof fr);
        fr.name = strndup(line + 2, (size_t)(sp - (line + 2)));
        path = oi_join(dir, fr.name);
        metName = malloc(strlen(path) + 5);
        if (fr.name == NULL || path == NULL || metName == NULL)
            return OI_NO_MEMORY;
        sprintf(metName, "%s.met", path);
        st = oi_read_lines(metName, &fr.met, NULL);
        free(metName);
        if (st != OI_OK) {
            free(path);
            return st == OI_NO_MEMORY ? st : OI_NO_MET;
        }
        st = oi_read_lines(path, &fr.con, &fr.conBytes);
        free(path);
        if (st == OI_NO_MEMORY)
            return st;
        while (fr.con.n > fr.met.n)
            free(fr.con.v[--fr.con.n]); /* lines past the last object belong to no object */
        fr.metTokens = oi_count_tokens(&fr.met, 1);
        fr.conTokens = oi_count_tokens(&fr.con, 0);
        if (idx->n == idx->cap) {
            size_t c = idx->cap ? idx->cap * 2 : 16;
            oi_fragment *f = realloc(idx->f, c * sizeof *f);
            if (f == NULL)
                return OI_NO_MEMORY;
            idx->f = f;
            idx->cap = c;
        }
        idx->f[idx->n++] = fr;
    }
    return OI_OK;
}

static inline void oi_free_lines(oi_lines *l)
{
    size_t i;
    for (i = 0; i < l->n; i++)
        free(l->v[i]);
    free(l->v);
    memset(l, 0, sizeof *l);
}

static inline void oi_free(oi_index *idx)
{
    size_t i;
    for (i = 0; i < idx->n; i++) {
        free(idx->f[i].name);
        oi_free_lines(&idx->f[i].met);
        oi_free_lines(&idx->f[i].con);
    }
    free(idx->f);
    memset(idx, 0, sizeof *idx);
}

/* Command line of the programs: -start S -end E -log LOGFILE CTL (run in the old index dir). */
static inline int oi_args(int argc, char **argv, long *start, long *end, const char **log,
                   const char **ctl)
{
    int i;
    *start = 0;
    *end = -1;
    *log = NULL;
    *ctl = NULL;
    for (i = 1; i < argc; i++) {
        if (strcmp(argv[i], "-start") == 0 && i + 1 < argc)
            *start = atol(argv[++i]);
        else if (strcmp(argv[i], "-end") == 0 && i + 1 < argc)
            *end = atol(argv[++i]);
        else if (strcmp(argv[i], "-log") == 0 && i + 1 < argc)
            *log = argv[++i];
        else if (argv[i][0] != '-' && *ctl == NULL)
            *ctl = argv[i];
        else
            return OI_BAD_ARGS;
    }
    return *ctl == NULL ? OI_BAD_ARGS : OI_OK;
}

/* Writes a variable length number, 7 bits at a time, low bits first, high bit = more follows. */
static inline void oi_put_vli(FILE *out, unsigned long long v)
{
    for (;;) {
        int b = (int)(v & 0x7f);
        v >>= 7;
        if (v == 0) {
            putc(b, out);
            return;
        }
        putc(b | 0x80, out);
    }
}

static inline void oi_log(const char *logPath, const char *prog, const char *msg)
{
    FILE *f;
    if (logPath == NULL)
        return;
    f = fopen(logPath, "a");
    if (f == NULL)
        return;
    fprintf(f, "%s: %s\n", prog, msg);
    fclose(f);
}

#endif
