/*
 * jnimigrate.c - stands in for the outside JNI library "jnimigrate" of the old index format,
 * which computes the partitions of a migration. This is NOT the real library. It was written only
 * from its Java caller, com.weldero.search.migration.Migrate, and reads the stand-in's own plain
 * old-index layout described in oldindex.h.
 *
 * Native implemented: static int Migrate.getPartitions(String oldIndexDirPath, String ctlname,
 * long maxTokensPerPartition, int memMB). It reads OLDDIR/ctlname, its config file and every
 * fragment, then sets the static fields of Migrate:
 *   fTotalObjectCount     objects (lines of the .met files) of all fragments
 *   fTotalMetadataTokens  metadata tokens (outside the tags) of all fragments
 *   fTotalContentTokens   content tokens of all fragments
 *   fStarts, fEnds        the partition ranges as 0-based fragment positions, both inclusive:
 *                         maxTokensPerPartition <= 0 gives one range over every fragment; otherwise
 *                         fragments are taken in order and a new range is started whenever the
 *                         next fragment would take the range's metadata tokens above the maximum
 *                         (a range always holds at least one fragment). An old index without
 *                         fragments gives the single empty range (0, -1).
 * memMB is not used. Returns 0, or a status of oldindex.h (1 no ctl file, 2 no config file,
 * 3 a .met file missing, 5 out of memory); on a failure the fields are left as they were.
 */
#include "oldindex.h"

#include <jni.h>

static void set_long(JNIEnv *env, jclass cls, const char *name, jlong v)
{
    (*env)->SetStaticLongField(env, cls, (*env)->GetStaticFieldID(env, cls, name, "J"), v);
}

static void set_array(JNIEnv *env, jclass cls, const char *name, const jlong *v, jsize n)
{
    jlongArray a = (*env)->NewLongArray(env, n);
    if (a == NULL)
        return;
    (*env)->SetLongArrayRegion(env, a, 0, n, v);
    (*env)->SetStaticObjectField(env, cls, (*env)->GetStaticFieldID(env, cls, name, "[J"), a);
    (*env)->DeleteLocalRef(env, a);
}

JNIEXPORT jint JNICALL
Java_com_weldero_search_migration_Migrate_getPartitions(JNIEnv *env, jclass cls, jstring jdir,
                                                        jstring jctl, jlong maxTokens, jint memMB)
{
    const char *dir, *ctl;
    oi_index idx;
    jlong *starts, *ends;
    jlong objects = 0, metTokens = 0, conTokens = 0, inRange = 0;
    jsize n = 0;
    size_t i;
    int st;
    (void)memMB;

    if (jdir == NULL || jctl == NULL)
        return OI_NO_CTL;
    dir = (*env)->GetStringUTFChars(env, jdir, NULL);
    ctl = (*env)->GetStringUTFChars(env, jctl, NULL);
    st = oi_load(dir, ctl, &idx);
    (*env)->ReleaseStringUTFChars(env, jdir, dir);
    (*env)->ReleaseStringUTFChars(env, jctl, ctl);
    if (st != OI_OK)
        return st;

    starts = malloc((idx.n + 1) * sizeof(jlong));
    ends = malloc((idx.n + 1) * sizeof(jlong));
    if (starts == NULL || ends == NULL) {
        oi_free(&idx);
        return OI_NO_MEMORY;
    }
    if (idx.n == 0) {
        starts[0] = 0;
        ends[0] = -1;
        n = 1;
    }
    for (i = 0; i < idx.n; i++) {
        oi_fragment *f = &idx.f[i];
        objects += (jlong)f->met.n;
        metTokens += f->metTokens;
        conTokens += f->conTokens;
        if (n == 0 || (maxTokens > 0 && inRange > 0 && inRange + f->metTokens > maxTokens)) {
            starts[n] = (jlong)i;
            n++;
            inRange = 0;
        }
        ends[n - 1] = (jlong)i;
        inRange += f->metTokens;
    }

    set_array(env, cls, "fStarts", starts, n);
    set_array(env, cls, "fEnds", ends, n);
    set_long(env, cls, "fTotalObjectCount", objects);
    set_long(env, cls, "fTotalMetadataTokens", metTokens);
    set_long(env, cls, "fTotalContentTokens", conTokens);
    free(starts);
    free(ends);
    oi_free(&idx);
    return OI_OK;
}
