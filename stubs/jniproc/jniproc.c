/*
 * jniproc.c - stands in for the outside native library "jniproc" (jniproc.dll on Windows XP and
 * Windows Server 2003) that com.weldero.util.OTProcess loads. This is NOT the real library. It was
 * written only from the Java callers in this tree (OTProcess and MemoryMonitor) and reads Linux
 * /proc instead of the Windows process API.
 *
 * Natives implemented (the ones MemoryMonitor reaches through OTProcess):
 *   getNativeMemoryFieldDescriptions, getNativeMemoryInfo(pid)       from /proc/<pid>/status
 *   getNativeCPUFieldDescriptions, getNativeCPUInfo(pid)             from /proc/<pid>/stat
 *   getNativeSystemMemoryFieldDescriptions, getNativeSystemMemoryInfo from /proc/meminfo
 * Each Info call returns the values in the order of its FieldDescriptions, or null when the file
 * cannot be read (e.g. the process has ended). Descriptions hold no ':' or ',' since MemoryMonitor
 * writes them as comma separated values into a log line.
 * execProcess, waitForProcess and killProcess have no C function here (OTProcess uses them only
 * with sUseJNIProcess for processes it starts; calling one gives UnsatisfiedLinkError).
 */
#define _POSIX_C_SOURCE 200809L

#include <jni.h>

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define NMEM 5
static const char *memKeys[NMEM] = { "VmPeak:", "VmSize:", "VmHWM:", "VmRSS:", "VmSwap:" };
static const char *memNames[NMEM] = { "VmPeak(KB)", "VmSize(KB)", "VmHWM(KB)", "VmRSS(KB)", "VmSwap(KB)" };

#define NCPU 3
static const char *cpuNames[NCPU] = { "UserTime(ms)", "KernelTime(ms)", "Threads" };

#define NSYS 5
static const char *sysKeys[NSYS] = { "MemTotal:", "MemFree:", "MemAvailable:", "SwapTotal:", "SwapFree:" };
static const char *sysNames[NSYS] = { "MemTotal(KB)", "MemFree(KB)", "MemAvailable(KB)", "SwapTotal(KB)", "SwapFree(KB)" };

static jobjectArray names(JNIEnv *env, const char **n, int count) {
  jclass str = (*env)->FindClass(env, "java/lang/String");
  if (str == NULL) return NULL;
  jobjectArray a = (*env)->NewObjectArray(env, count, str, NULL);
  if (a == NULL) return NULL;
  for (int i = 0; i < count; i++) {
    jstring s = (*env)->NewStringUTF(env, n[i]);
    if (s == NULL) return NULL;
    (*env)->SetObjectArrayElement(env, a, i, s);
    (*env)->DeleteLocalRef(env, s);
  }
  return a;
}

static jlongArray longs(JNIEnv *env, const jlong *v, int count) {
  jlongArray a = (*env)->NewLongArray(env, count);
  if (a != NULL) (*env)->SetLongArrayRegion(env, a, 0, count, v);
  return a;
}

/* Reads "Key:   value kB" lines; keys not found stay 0. Returns 0 when the file can't be opened. */
static int readKeyed(const char *path, const char **keys, int count, jlong *out) {
  FILE *f = fopen(path, "r");
  if (f == NULL) return 0;
  char line[512];
  memset(out, 0, sizeof(jlong) * count);
  while (fgets(line, sizeof line, f) != NULL) {
    for (int i = 0; i < count; i++) {
      size_t n = strlen(keys[i]);
      if (strncmp(line, keys[i], n) == 0) out[i] = strtoll(line + n, NULL, 10);
    }
  }
  fclose(f);
  return 1;
}

JNIEXPORT jobjectArray JNICALL
Java_com_weldero_util_OTProcess_getNativeMemoryFieldDescriptions(JNIEnv *env, jclass cls) {
  return names(env, memNames, NMEM);
}

JNIEXPORT jlongArray JNICALL
Java_com_weldero_util_OTProcess_getNativeMemoryInfo(JNIEnv *env, jobject self, jint pid) {
  char path[64];
  jlong v[NMEM];
  snprintf(path, sizeof path, "/proc/%d/status", (int) pid);
  if (!readKeyed(path, memKeys, NMEM, v)) return NULL;
  return longs(env, v, NMEM);
}

JNIEXPORT jobjectArray JNICALL
Java_com_weldero_util_OTProcess_getNativeCPUFieldDescriptions(JNIEnv *env, jclass cls) {
  return names(env, cpuNames, NCPU);
}

JNIEXPORT jlongArray JNICALL
Java_com_weldero_util_OTProcess_getNativeCPUInfo(JNIEnv *env, jobject self, jint pid) {
  char path[64], buf[4096];
  snprintf(path, sizeof path, "/proc/%d/stat", (int) pid);
  FILE *f = fopen(path, "r");
  if (f == NULL) return NULL;
  size_t n = fread(buf, 1, sizeof buf - 1, f);
  fclose(f);
  buf[n] = '\0';
  /* The command name is in parentheses and may hold spaces: fields are counted after the last ')'.
     From there, field 3 (state) is token 0, utime (14) token 11, stime (15) token 12 and
     num_threads (20) token 17. */
  char *p = strrchr(buf, ')');
  if (p == NULL) return NULL;
  long long tok[18];
  int t = 0;
  char *save = NULL;
  for (char *s = strtok_r(p + 1, " ", &save); s != NULL && t < 18; s = strtok_r(NULL, " ", &save))
    tok[t++] = strtoll(s, NULL, 10);
  if (t < 18) return NULL;
  long hz = sysconf(_SC_CLK_TCK);
  if (hz <= 0) hz = 100;
  jlong v[NCPU] = { tok[11] * 1000 / hz, tok[12] * 1000 / hz, tok[17] };
  return longs(env, v, NCPU);
}

JNIEXPORT jobjectArray JNICALL
Java_com_weldero_util_OTProcess_getNativeSystemMemoryFieldDescriptions(JNIEnv *env, jclass cls) {
  return names(env, sysNames, NSYS);
}

JNIEXPORT jlongArray JNICALL
Java_com_weldero_util_OTProcess_getNativeSystemMemoryInfo(JNIEnv *env, jclass cls) {
  jlong v[NSYS];
  if (!readKeyed("/proc/meminfo", sysKeys, NSYS, v)) return NULL;
  return longs(env, v, NSYS);
}
