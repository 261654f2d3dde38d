/*
 * jniipool.c - stands in for the outside iPool library "jniipool" (a message queue).
 * This is NOT the real iPool product. It was written only from the Java callers in this tree
 * (com.weldero.search.util.IPool, IPoolReader and their users) and keeps an iPool as plain files.
 *
 * On-disk layout
 *   iPool URL "file://DIR" (a plain path is taken as DIR too) is the directory DIR.
 *   Each sub-area ("1000_1", ...) is the directory DIR/<area>/ (made by connect).
 *   A committed object is DIR/<area>/<usec:16>-<pid:10>-<counter:10>.obj ; sorting the names
 *   gives commit order, and the pid and counter keep names unique across processes and threads.
 *   An object being written is the hidden file DIR/<area>/.<same kind of name>.tmp; a commit
 *   renames it (atomically, same directory) to a fresh .obj name, a rollback deletes it.
 *   An object file is a sequence of entries, each:
 *     [key length: 4 bytes big-endian][key: Java modified UTF-8]
 *     [value length: 4 bytes big-endian][value bytes]
 *   A reader opens the pending .obj files in name order (skipping those it already opened in
 *   this transaction); its commit deletes the ones it opened, its rollback leaves them pending.
 *   One reader per sub-area is assumed (objects are not claimed while being read).
 *
 * Natives implemented (the ones the project's Java calls reach):
 *   OTIPoolAdminCreate, OTIPoolConnectionInit, OTIPoolConnectionTerminate,
 *   OTIPoolTransactionBegin, OTIPoolTransactionEnd, OTIPoolObjectOpen, OTIPoolObjectClose,
 *   OTIPoolObjectEntryWrite, OTIPoolObjectEntryGet, OTIPoolObjectEntryRead.
 * The other twelve natives declared in IPool.java are not reached by the project and have no
 * C function here (calling one gives UnsatisfiedLinkError).
 *
 * Status codes follow IPoolConstants: 0 success, 40 no more entries, 60 no pending objects,
 * 180 null identifier, 300 entry get without object, 350 entry write without object,
 * 600 open without transaction, 800 close without object. Codes of this stand-in only:
 * 190 iPool directory missing, 500 not connected, 510 wrong state (e.g. nested transaction,
 * object already open, reading a write object), 900 file system error.
 */
#define _POSIX_C_SOURCE 200809L

#include <jni.h>

#include <dirent.h>
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <time.h>
#include <unistd.h>

enum {
    ST_OK = 0,
    ST_NO_MORE_ENTRIES = 40,
    ST_NO_PENDING = 60,
    ST_NULL_IDENT = 180,
    ST_NO_POOL = 190,
    ST_GET_NO_OBJECT = 300,
    ST_WRITE_NO_OBJECT = 350,
    ST_NOT_CONNECTED = 500,
    ST_BAD_STATE = 510,
    ST_OPEN_NO_TXN = 600,
    ST_CLOSE_NO_OBJECT = 800,
    ST_IO = 900
};

/* Key returned by OTIPoolObjectEntryGet past the last entry (non-null and non-empty). */
#define END_KEY "EndOfObject"

/* One object touched in a transaction: written (temp file to rename) or read (file to delete). */
typedef struct {
    char *dir;
    char *name;
    int written;
} TxItem;

typedef struct {
    char *pool;          /* DIR */
    char *area;          /* sub-area given at connect */
    int in_txn;
    jlong next_id;       /* source of non-zero transaction and object handles */
    TxItem *items;
    size_t nitems, capitems;
    /* the open object */
    int obj_open, obj_read;
    FILE *wf;            /* object open for write */
    unsigned char *buf;  /* object open for read: whole file */
    size_t len, pos;
    const unsigned char *val;
    size_t vlen;
    int have_entry;
} Conn;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static long long g_last_us = 0;
static unsigned long g_counter = 0;

/* ---- Java field access ---- */

static jfieldID field(JNIEnv *env, jobject self, const char *name, const char *sig)
{
    jclass c = (*env)->GetObjectClass(env, self);
    jfieldID f = (*env)->GetFieldID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    return f;
}

static void set_long(JNIEnv *env, jobject self, const char *name, jlong v)
{
    (*env)->SetLongField(env, self, field(env, self, name, "J"), v);
}

static jint status(JNIEnv *env, jobject self, jint st)
{
    (*env)->SetIntField(env, self, field(env, self, "fLastStatus", "I"), st);
    return st;
}

static Conn *conn_of(JNIEnv *env, jobject self)
{
    jlong h = (*env)->GetLongField(env, self, field(env, self, "fIPoolHandle", "J"));
    return (Conn *)(intptr_t)h;
}

/* ---- helpers ---- */

static char *dup_jstring(JNIEnv *env, jstring s)
{
    const char *c;
    char *d;
    if (s == NULL)
        return NULL;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL)
        return NULL;
    d = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

/* "file://DIR" or "DIR" -> malloc'd DIR without trailing slashes; NULL if null or empty. */
static char *url_dir(JNIEnv *env, jstring url)
{
    char *u = dup_jstring(env, url), *d;
    size_t n;
    if (u == NULL)
        return NULL;
    d = strdup(strncmp(u, "file://", 7) == 0 ? u + 7 : u);
    free(u);
    n = strlen(d);
    while (n > 1 && d[n - 1] == '/')
        d[--n] = '\0';
    if (n == 0) {
        free(d);
        return NULL;
    }
    return d;
}

static char *join(const char *a, const char *b)
{
    size_t la = strlen(a), lb = strlen(b);
    char *p = malloc(la + lb + 2);
    if (p == NULL)
        return NULL;
    memcpy(p, a, la);
    if (lb == 0) {
        p[la] = '\0';
        return p;
    }
    p[la] = '/';
    memcpy(p + la + 1, b, lb + 1);
    return p;
}

static int is_dir(const char *path)
{
    struct stat st;
    return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

/* mkdir -p; returns 0 on success. */
static int make_dirs(const char *path)
{
    char *p = strdup(path), *s;
    int rc = 0;
    if (p == NULL)
        return -1;
    for (s = p + 1; ; s++) {
        if (*s == '/' || *s == '\0') {
            char c = *s;
            *s = '\0';
            if (mkdir(p, 0777) != 0 && errno != EEXIST)
                rc = -1;
            *s = c;
            if (c == '\0')
                break;
        }
    }
    if (rc == 0 && !is_dir(path))
        rc = -1;
    free(p);
    return rc;
}

/* Unique, sortable name: <usec>-<pid>-<counter><suffix>, optionally with a leading dot. */
static char *new_name(const char *prefix, const char *suffix)
{
    struct timespec ts;
    long long us;
    unsigned long cnt;
    char buf[96];
    clock_gettime(CLOCK_REALTIME, &ts);
    us = (long long)ts.tv_sec * 1000000LL + ts.tv_nsec / 1000;
    pthread_mutex_lock(&g_lock);
    if (us <= g_last_us)
        us = g_last_us + 1;
    g_last_us = us;
    cnt = ++g_counter;
    pthread_mutex_unlock(&g_lock);
    snprintf(buf, sizeof buf, "%s%016lld-%010ld-%010lu%s", prefix, us, (long)getpid(), cnt, suffix);
    return strdup(buf);
}

static int add_item(Conn *c, char *dir, char *name, int written)
{
    if (c->nitems == c->capitems) {
        size_t cap = c->capitems ? c->capitems * 2 : 16;
        TxItem *n = realloc(c->items, cap * sizeof *n);
        if (n == NULL)
            return -1;
        c->items = n;
        c->capitems = cap;
    }
    c->items[c->nitems].dir = dir;
    c->items[c->nitems].name = name;
    c->items[c->nitems].written = written;
    c->nitems++;
    return 0;
}

static int already_read(const Conn *c, const char *dir, const char *name)
{
    size_t i;
    for (i = 0; i < c->nitems; i++)
        if (!c->items[i].written && strcmp(c->items[i].dir, dir) == 0
            && strcmp(c->items[i].name, name) == 0)
            return 1;
    return 0;
}

static void put_be32(unsigned char *b, uint32_t v)
{
    b[0] = (unsigned char)(v >> 24);
    b[1] = (unsigned char)(v >> 16);
    b[2] = (unsigned char)(v >> 8);
    b[3] = (unsigned char)v;
}

static uint32_t get_be32(const unsigned char *b)
{
    return ((uint32_t)b[0] << 24) | ((uint32_t)b[1] << 16) | ((uint32_t)b[2] << 8) | b[3];
}

/* Closes the open object; returns a status. */
static jint close_object(Conn *c)
{
    jint st = ST_OK;
    if (c->wf != NULL && fclose(c->wf) != 0)
        st = ST_IO;
    c->wf = NULL;
    free(c->buf);
    c->buf = NULL;
    c->len = c->pos = c->vlen = 0;
    c->val = NULL;
    c->have_entry = 0;
    c->obj_open = c->obj_read = 0;
    return st;
}

/* Ends the transaction: commit publishes written objects and deletes read ones; rollback
 * deletes written temp files and leaves read objects pending. */
static jint end_txn(Conn *c, int commit)
{
    jint st = ST_OK;
    size_t i;
    if (c->obj_open && close_object(c) != ST_OK)
        st = ST_IO;
    for (i = 0; i < c->nitems; i++) {
        TxItem *it = &c->items[i];
        char *path = join(it->dir, it->name);
        if (path == NULL) {
            st = ST_IO;
        } else if (it->written) {
            if (commit && st == ST_OK) {
                char *name = new_name("", ".obj");
                char *dst = name ? join(it->dir, name) : NULL;
                if (dst == NULL || rename(path, dst) != 0) {
                    st = ST_IO;
                    unlink(path);
                }
                free(dst);
                free(name);
            } else {
                unlink(path);
            }
        } else if (commit) {
            if (unlink(path) != 0 && errno != ENOENT)
                st = ST_IO;
        }
        free(path);
        free(it->dir);
        free(it->name);
    }
    c->nitems = 0;
    c->in_txn = 0;
    return st;
}

static void free_conn(Conn *c)
{
    if (c == NULL)
        return;
    if (c->in_txn || c->nitems)
        end_txn(c, 0);
    else if (c->obj_open)
        close_object(c);
    free(c->items);
    free(c->pool);
    free(c->area);
    free(c);
}

/* Opens the lowest-named pending object in dir not yet read in this transaction. */
static jint open_for_read(Conn *c, const char *dir)
{
    for (;;) {
        DIR *d = opendir(dir);
        struct dirent *e;
        char *best = NULL, *path;
        FILE *f;
        struct stat st;
        if (d == NULL)
            return errno == ENOENT ? ST_NO_PENDING : ST_IO;
        while ((e = readdir(d)) != NULL) {
            const char *n = e->d_name;
            size_t l = strlen(n);
            if (n[0] == '.' || l < 5 || strcmp(n + l - 4, ".obj") != 0)
                continue;
            if (already_read(c, dir, n))
                continue;
            if (best == NULL || strcmp(n, best) < 0) {
                free(best);
                best = strdup(n);
            }
        }
        closedir(d);
        if (best == NULL)
            return ST_NO_PENDING;
        path = join(dir, best);
        f = path ? fopen(path, "rb") : NULL;
        free(path);
        if (f == NULL) {
            free(best);
            if (errno == ENOENT)
                continue; /* consumed meanwhile; look again */
            return ST_IO;
        }
        if (fstat(fileno(f), &st) != 0) {
            fclose(f);
            free(best);
            return ST_IO;
        }
        c->len = (size_t)st.st_size;
        c->buf = malloc(c->len ? c->len : 1);
        if (c->buf == NULL || fread(c->buf, 1, c->len, f) != c->len) {
            fclose(f);
            free(best);
            free(c->buf);
            c->buf = NULL;
            return ST_IO;
        }
        fclose(f);
        if (add_item(c, strdup(dir), best, 0) != 0) {
            free(best);
            free(c->buf);
            c->buf = NULL;
            return ST_IO;
        }
        c->pos = 0;
        c->have_entry = 0;
        c->obj_open = c->obj_read = 1;
        return ST_OK;
    }
}

static jint open_for_write(Conn *c, const char *dir)
{
    char *name, *path;
    if (make_dirs(dir) != 0)
        return ST_IO;
    name = new_name(".", ".tmp");
    path = name ? join(dir, name) : NULL;
    c->wf = path ? fopen(path, "wb") : NULL;
    free(path);
    if (c->wf == NULL || add_item(c, strdup(dir), name, 1) != 0) {
        if (c->wf != NULL) {
            fclose(c->wf);
            c->wf = NULL;
        }
        free(name);
        return ST_IO;
    }
    c->obj_open = 1;
    c->obj_read = 0;
    return ST_OK;
}

/* ---- natives ---- */

JNIEXPORT jint JNICALL
Java_com_weldero_search_util_IPool_OTIPoolAdminCreate(JNIEnv *env, jobject self, jstring url)
{
    char *dir = url_dir(env, url);
    jint st;
    if (dir == NULL)
        return status(env, self, ST_NULL_IDENT);
    st = make_dirs(dir) == 0 ? ST_OK : ST_IO;
    free(dir);
    return status(env, self, st);
}

JNIEXPORT jint JNICALL
Java_com_weldero_search_util_IPool_OTIPoolConnectionInit(JNIEnv *env, jobject self, jstring url,
                                                         jstring subArea)
{
    Conn *c;
    char *dir, *area, *adir;
    free_conn(conn_of(env, self));
    set_long(env, self, "fIPoolHandle", 0);
    set_long(env, self, "fTransactionHandle", 0);
    set_long(env, self, "fObjectHandle", 0);
    dir = url_dir(env, url);
    area = dup_jstring(env, subArea);
    if (dir == NULL || area == NULL) {
        free(dir);
        free(area);
        return status(env, self, ST_NULL_IDENT);
    }
    if (!is_dir(dir)) {
        free(dir);
        free(area);
        return status(env, self, ST_NO_POOL);
    }
    adir = join(dir, area);
    c = calloc(1, sizeof *c);
    if (adir == NULL || c == NULL || make_dirs(adir) != 0) {
        free(adir);
        free(c);
        free(dir);
        free(area);
        return status(env, self, ST_IO);
    }
    free(adir);
    c->pool = dir;
    c->area = area;
    c->next_id = 1;
    set_long(env, self, "fIPoolHandle", (jlong)(intptr_t)c);
    return status(env, self, ST_OK);
}

JNIEXPORT jint JNICALL
Java_com_weldero_search_util_IPool_OTIPoolConnectionTerminate(JNIEnv *env, jobject self)
{
    free_conn(conn_of(env, self));
    set_long(env, self, "fIPoolHandle", 0);
    set_long(env, self, "fTransactionHandle", 0);
    set_long(env, self, "fObjectHandle", 0);
    return status(env, self, ST_OK);
}

JNIEXPORT jint JNICALL
Java_com_weldero_search_util_IPool_OTIPoolTransactionBegin(JNIEnv *env, jobject self)
{
    Conn *c = conn_of(env, self);
    if (c == NULL)
        return status(env, self, ST_NOT_CONNECTED);
    if (c->in_txn)
        return status(env, self, ST_BAD_STATE);
    c->in_txn = 1;
    set_long(env, self, "fTransactionHandle", c->next_id++);
    return status(env, self, ST_OK);
}

JNIEXPORT jint JNICALL
Java_com_weldero_search_util_IPool_OTIPoolTransactionEnd(JNIEnv *env, jobject self, jboolean commit)
{
    Conn *c = conn_of(env, self);
    jint st = ST_OK;
    if (c != NULL && (c->in_txn || c->nitems || c->obj_open))
        st = end_txn(c, commit == JNI_TRUE);
    set_long(env, self, "fObjectHandle", 0);
    set_long(env, self, "fTransactionHandle", 0);
    return status(env, self, st);
}

JNIEXPORT jint JNICALL
Java_com_weldero_search_util_IPool_OTIPoolObjectOpen(JNIEnv *env, jobject self, jstring subArea,
                                                     jint forRead)
{
    Conn *c = conn_of(env, self);
    char *area, *dir;
    jint st;
    if (c == NULL || !c->in_txn)
        return status(env, self, ST_OPEN_NO_TXN);
    if (c->obj_open)
        return status(env, self, ST_BAD_STATE);
    area = subArea ? dup_jstring(env, subArea) : strdup(c->area);
    dir = area ? join(c->pool, area) : NULL;
    free(area);
    if (dir == NULL)
        return status(env, self, ST_IO);
    st = forRead ? open_for_read(c, dir) : open_for_write(c, dir);
    free(dir);
    if (st == ST_OK)
        set_long(env, self, "fObjectHandle", c->next_id++);
    return status(env, self, st);
}

JNIEXPORT jint JNICALL
Java_com_weldero_search_util_IPool_OTIPoolObjectClose(JNIEnv *env, jobject self)
{
    Conn *c = conn_of(env, self);
    jint st;
    if (c == NULL || !c->obj_open)
        return status(env, self, ST_CLOSE_NO_OBJECT);
    st = close_object(c);
    set_long(env, self, "fObjectHandle", 0);
    return status(env, self, st);
}

JNIEXPORT jint JNICALL
Java_com_weldero_search_util_IPool_OTIPoolObjectEntryWrite(JNIEnv *env, jobject self, jstring key,
                                                           jobject value)
{
    Conn *c = conn_of(env, self);
    unsigned char hdr[4];
    const char *k;
    jsize klen;
    const void *v = NULL;
    jlong vlen = 0;
    int ok;
    if (c == NULL || !c->obj_open)
        return status(env, self, ST_WRITE_NO_OBJECT);
    if (c->obj_read || key == NULL)
        return status(env, self, ST_BAD_STATE);
    if (value != NULL) {
        vlen = (*env)->GetDirectBufferCapacity(env, value);
        v = (*env)->GetDirectBufferAddress(env, value);
        if (vlen < 0 || (vlen > 0 && v == NULL))
            return status(env, self, ST_BAD_STATE);
    }
    klen = (*env)->GetStringUTFLength(env, key);
    k = (*env)->GetStringUTFChars(env, key, NULL);
    if (k == NULL)
        return status(env, self, ST_IO);
    put_be32(hdr, (uint32_t)klen);
    ok = fwrite(hdr, 1, 4, c->wf) == 4 && fwrite(k, 1, (size_t)klen, c->wf) == (size_t)klen;
    (*env)->ReleaseStringUTFChars(env, key, k);
    put_be32(hdr, (uint32_t)vlen);
    ok = ok && fwrite(hdr, 1, 4, c->wf) == 4
        && (vlen == 0 || fwrite(v, 1, (size_t)vlen, c->wf) == (size_t)vlen);
    return status(env, self, ok ? ST_OK : ST_IO);
}

/* Moves to the next entry and returns its key; past the last entry sets 40 and returns END_KEY. */
JNIEXPORT jstring JNICALL
Java_com_weldero_search_util_IPool_OTIPoolObjectEntryGet(JNIEnv *env, jobject self)
{
    Conn *c = conn_of(env, self);
    uint32_t klen, vlen;
    char *kbuf;
    jstring key;
    if (c == NULL || !c->obj_open) {
        status(env, self, ST_GET_NO_OBJECT);
        return NULL;
    }
    if (!c->obj_read) {
        status(env, self, ST_BAD_STATE);
        return NULL;
    }
    c->have_entry = 0;
    c->val = NULL;
    c->vlen = 0;
    if (c->pos >= c->len) {
        status(env, self, ST_NO_MORE_ENTRIES);
        return (*env)->NewStringUTF(env, END_KEY);
    }
    if (c->len - c->pos < 4 || (klen = get_be32(c->buf + c->pos)) > c->len - c->pos - 4
        || c->len - c->pos - 4 - klen < 4
        || (vlen = get_be32(c->buf + c->pos + 4 + klen)) > c->len - c->pos - 8 - klen) {
        c->pos = c->len; /* damaged object: stop reading it */
        status(env, self, ST_IO);
        return NULL;
    }
    kbuf = malloc((size_t)klen + 1);
    if (kbuf == NULL) {
        status(env, self, ST_IO);
        return NULL;
    }
    memcpy(kbuf, c->buf + c->pos + 4, klen);
    kbuf[klen] = '\0';
    key = (*env)->NewStringUTF(env, kbuf);
    free(kbuf);
    c->val = c->buf + c->pos + 8 + klen;
    c->vlen = vlen;
    c->have_entry = 1;
    c->pos += 8 + (size_t)klen + vlen;
    status(env, self, ST_OK);
    return key;
}

/* Copies the current entry's value (at most maxBytes, -1 = no limit, and at most the capacity of
 * fEntryBuffer) to the start of fEntryBuffer and returns the number of bytes copied. */
JNIEXPORT jint JNICALL
Java_com_weldero_search_util_IPool_OTIPoolObjectEntryRead(JNIEnv *env, jobject self, jint maxBytes)
{
    Conn *c = conn_of(env, self);
    jobject bb;
    unsigned char *dst = NULL;
    jlong cap = 0;
    size_t n;
    if (c == NULL || !c->obj_open) {
        status(env, self, ST_GET_NO_OBJECT);
        return 0;
    }
    if (!c->obj_read) {
        status(env, self, ST_BAD_STATE);
        return 0;
    }
    if (!c->have_entry) {
        status(env, self, ST_NO_MORE_ENTRIES);
        return 0;
    }
    bb = (*env)->GetObjectField(env, self, field(env, self, "fEntryBuffer", "Ljava/nio/ByteBuffer;"));
    if (bb != NULL) {
        cap = (*env)->GetDirectBufferCapacity(env, bb);
        dst = (*env)->GetDirectBufferAddress(env, bb);
        (*env)->DeleteLocalRef(env, bb);
    }
    if (cap < 0 || dst == NULL)
        cap = 0;
    if (maxBytes >= 0 && (jlong)maxBytes < cap)
        cap = maxBytes;
    n = c->vlen < (size_t)cap ? c->vlen : (size_t)cap;
    if (n > 0)
        memcpy(dst, c->val, n);
    set_long(env, self, "fValueLength", (jlong)c->vlen);
    status(env, self, ST_OK);
    return (jint)n;
}
