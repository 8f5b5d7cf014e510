/*
 * Stand-in for the native profiling engine of the 003 part (libyjpagent.so), which cannot be
 * rebuilt. Loaded by -agentpath or attach, it starts com.alvero.runtime.Core (agent_common.c) and
 * binds the natives of com.alvero.runtime.Callback and com.alvero.Natives that the jobs reach, each
 * doing the plainest thing: profiling modes are status bits that start/stop set and clear (no
 * profiling data is recorded), a snapshot is a small text file at the path the Java code chose,
 * event-table names, object maps, property ids and probes are kept in memory (no table cell or
 * property value: nothing reads them back), process questions go to the OS. Natives outside the
 * jobs' paths are not bound.
 */
#define _GNU_SOURCE
#include "agent_common.h"

#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define CALLBACK(ret, name) JNIEXPORT ret JNICALL Java_com_alvero_runtime_Callback_##name
#define NATIVES(ret, name) JNIEXPORT ret JNICALL Java_com_alvero_Natives_##name

/* status bits, as com.alvero.api.ProfilingModesExt reads them */
#define ALLOCATION_RECORDING_BIT 0x2
#define CPU_BITS 0xC
#define MONITORS_BIT 0x80
#define STACK_TELEMETRY_BIT 0x200
#define EXCEPTION_TELEMETRY_BIT 0x400
#define CAPABILITY_ATTACHED_AGENT 0x400

/* event table ids below this are the engine's own tables, which the client does not describe */
#define FIRST_EVENT_TABLE 32

static pthread_mutex_t ourLock = PTHREAD_MUTEX_INITIALIZER;
static jlong ourStatus;
static jboolean ourRecordEachEnabled = JNI_TRUE, ourSizeLimitEnabled = JNI_TRUE, ourSampled;
static jint ourRecordEach = 10, ourSizeLimit = 1048576;
static jint ourCalibrationResult;
static long ourTelemetryRecords, ourGenerations;

#ifndef ALVERO_002 /* 002's differs: agent002.c */
JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
  return agent_start(vm, options, 0, "com.alvero.runtime.Core", "lib/alvero.jar");
}

JNIEXPORT jint JNICALL Agent_OnAttach(JavaVM *vm, char *options, void *reserved) {
  return agent_start(vm, options, 1, "com.alvero.runtime.Core", "lib/alvero.jar");
}
#endif

static void set_bits(jlong clear, jlong set) {
  pthread_mutex_lock(&ourLock);
  ourStatus = (ourStatus & ~clear) | set;
  pthread_mutex_unlock(&ourLock);
}

/* ---- growable string list (snapshots, properties, string ids) ---- */

typedef struct { char **items; int count, capacity; } StrList;

static int strlist_find(StrList *l, const char *s) {
  for (int i = 0; i < l->count; i++) if (l->items[i] != NULL && strcmp(l->items[i], s) == 0) return i;
  return -1;
}

static int strlist_add(StrList *l, char *s) {
  if (l->count == l->capacity) {
    l->capacity = l->capacity == 0 ? 16 : l->capacity * 2;
    l->items = realloc(l->items, l->capacity * sizeof(char *));
  }
  l->items[l->count] = s;
  return l->count++;
}

static StrList ourSnapshots, ourPropertyNames, ourStrIds;

/* ---- status and modes ---- */

CALLBACK(jlong, getStatus)(JNIEnv *env, jclass c) { return ourStatus; }
CALLBACK(jlong, getCapabilities)(JNIEnv *env, jclass c) { return agent_attached ? CAPABILITY_ATTACHED_AGENT : 0; }

#ifndef ALVERO_002 /* 002's differs: agent002.c */
CALLBACK(jstring, startAllocationRecording)(JNIEnv *env, jclass c, jboolean recordEachEnabled, jint recordEach,
    jboolean sizeLimitEnabled, jint sizeLimit, jboolean sampled) {
  ourRecordEachEnabled = recordEachEnabled;
  ourRecordEach = recordEach;
  ourSizeLimitEnabled = sizeLimitEnabled;
  ourSizeLimit = sizeLimit;
  ourSampled = sampled;
  set_bits(0, ALLOCATION_RECORDING_BIT);
  return NULL;
}
CALLBACK(void, stopAllocationRecording)(JNIEnv *env, jclass c) { set_bits(ALLOCATION_RECORDING_BIT, 0); }
#endif
CALLBACK(jboolean, getAllocationRecordingSettingsRecordEachEnabled)(JNIEnv *env, jclass c) { return ourRecordEachEnabled; }
CALLBACK(jint, getAllocationRecordingSettingsRecordEach)(JNIEnv *env, jclass c) { return ourRecordEach; }
CALLBACK(jboolean, getAllocationRecordingSettingsSizeLimitEnabled)(JNIEnv *env, jclass c) { return ourSizeLimitEnabled; }
CALLBACK(jint, getAllocationRecordingSettingsSizeLimit)(JNIEnv *env, jclass c) { return ourSizeLimit; }
CALLBACK(jboolean, getAllocationRecordingSettingsSampledAllocationRecording)(JNIEnv *env, jclass c) { return ourSampled; }

#ifndef ALVERO_002 /* 002's differs: agent002.c */
CALLBACK(jstring, startCPUProfiling)(JNIEnv *env, jclass c, jlong settings, jstring dir) {
  set_bits(CPU_BITS, settings & CPU_BITS);
  return NULL;
}
CALLBACK(void, stopCPUProfiling)(JNIEnv *env, jclass c, jboolean dropData) { set_bits(CPU_BITS, 0); }
#endif
CALLBACK(jstring, startMonitorProfiling)(JNIEnv *env, jclass c) { set_bits(0, MONITORS_BIT); return NULL; }
CALLBACK(void, stopMonitorProfiling)(JNIEnv *env, jclass c) { set_bits(MONITORS_BIT, 0); }
CALLBACK(void, enableStackTelemetry)(JNIEnv *env, jclass c) { set_bits(0, STACK_TELEMETRY_BIT); }
CALLBACK(void, disableStackTelemetry)(JNIEnv *env, jclass c) { set_bits(STACK_TELEMETRY_BIT, 0); }
CALLBACK(void, enableExceptionTelemetry)(JNIEnv *env, jclass c) { set_bits(0, EXCEPTION_TELEMETRY_BIT); }
CALLBACK(void, disableExceptionTelemetry)(JNIEnv *env, jclass c) { set_bits(EXCEPTION_TELEMETRY_BIT, 0); }

/* No profiling data is recorded, so there is none to clear. */
#ifndef ALVERO_002 /* 002's differs: agent002.c */
CALLBACK(void, clearCPUData)(JNIEnv *env, jclass c, jboolean enableAllocationRecording) {}
#endif
CALLBACK(void, clearMonitorData)(JNIEnv *env, jclass c) {}
CALLBACK(void, clearAllocationData)(JNIEnv *env, jclass c) {}
CALLBACK(void, clearExceptions)(JNIEnv *env, jclass c) {}
/* No class is instrumented, so there is nothing to retransform. */
#ifndef ALVERO_002 /* 002's differs: agent002.c */
CALLBACK(void, retransformClassesLoadedBeforeAgentWasAttached0)(JNIEnv *env, jclass c, jstring features) {}
#endif
/* No data tables are recorded: nothing is written after the acknowledgement. */
CALLBACK(void, writeTables)(JNIEnv *env, jclass c, jint fd, jint filter, jintArray stamps) {}
/* Frames are not tracked, so no thread is reported frozen. */
CALLBACK(jintArray, getFrozenThreadsImpl)(JNIEnv *env, jclass c, jlong thresholdNanos) { return NULL; }
CALLBACK(jboolean, shouldSkipThread)(JNIEnv *env, jclass c) { return JNI_FALSE; }

CALLBACK(void, advanceGeneration)(JNIEnv *env, jclass c, jstring name) { ourGenerations++; }

CALLBACK(jboolean, forceGarbageCollectionJVMTI)(JNIEnv *env, jclass c) {
  return agent_jvmti != NULL && (*agent_jvmti)->ForceGarbageCollection(agent_jvmti) == JVMTI_ERROR_NONE;
}

/* ---- snapshots ---- */

CALLBACK(jstring, captureSnapshot)(JNIEnv *env, jclass c, jstring fileName, jint flags, jlong thread) {
  char *path = agent_utf(env, fileName);
  FILE *f = fopen(path, "w");
  if (f == NULL) {
    char msg[512];
    snprintf(msg, sizeof msg, "Cannot write snapshot %s: %s", path, strerror(errno));
    free(path);
    return (*env)->NewStringUTF(env, msg);
  }
  fprintf(f, "AlveRo snapshot written by the native agent stand-in (no profiling data)\n"
      "flags=%d\nstatus=%lld\nuptimeMs=%lld\ntime=%lld\n", flags, (long long) ourStatus,
      (long long) agent_uptime_ms(), (long long) time(NULL));
  fclose(f);
  pthread_mutex_lock(&ourLock);
  strlist_add(&ourSnapshots, path);
  pthread_mutex_unlock(&ourLock);
  return NULL;
}

CALLBACK(jboolean, findSnapshot)(JNIEnv *env, jclass c, jstring name) {
  char *s = agent_utf(env, name);
  pthread_mutex_lock(&ourLock);
  int found = strlist_find(&ourSnapshots, s) >= 0;
  pthread_mutex_unlock(&ourLock);
  free(s);
  return found;
}

CALLBACK(void, addSnapshotInfo)(JNIEnv *env, jclass c, jstring uid, jlong delayMs) {}

CALLBACK(jstring, getDatabaseStatistics)(JNIEnv *env, jclass c) {
  char buf[256];
  snprintf(buf, sizeof buf, "telemetry records: %ld, generations: %ld, snapshots: %d", ourTelemetryRecords,
      ourGenerations, ourSnapshots.count);
  return (*env)->NewStringUTF(env, buf);
}

/* ---- process, time and telemetry ---- */

CALLBACK(jstring, getHostID)(JNIEnv *env, jclass c) { return agent_host_id(env); }
CALLBACK(jint, getPID)(JNIEnv *env, jclass c) { return getpid(); }
CALLBACK(jlong, getUptimeMs)(JNIEnv *env, jclass c) { return agent_uptime_ms(); }
CALLBACK(void, correctUptimeMs)(JNIEnv *env, jclass c, jlong uptimeMs) { agent_correct_uptime_ms(uptimeMs); }
CALLBACK(jint, getTelemetryPeriodMs)(JNIEnv *env, jclass c) { return 1000; }
CALLBACK(jboolean, isIBM)(JNIEnv *env, jclass c) { return JNI_FALSE; }
CALLBACK(jint, getPhase)(JNIEnv *env, jclass c) {
  jvmtiPhase phase = JVMTI_PHASE_LIVE;
  if (agent_jvmti != NULL) (*agent_jvmti)->GetPhase(agent_jvmti, &phase);
  return phase;
}
CALLBACK(jlong, getProcessCPUTimeNs)(JNIEnv *env, jclass c, jboolean children) { return agent_process_cpu_ns(children); }
CALLBACK(jlong, getCurrentThreadCPUTimeNs)(JNIEnv *env, jclass c) { return agent_thread_cpu_ns(); }
CALLBACK(jlong, getProcessPhysicalMemoryUsage)(JNIEnv *env, jclass c) { return agent_physical_memory_bytes(); }
CALLBACK(void, storeTelemetryRecord)(JNIEnv *env, jclass c, jintArray a, jintArray b, jintArray d, jintArray e) {
  ourTelemetryRecords++;
}

CALLBACK(void, startCalibrating)(JNIEnv *env, jclass c) { ourCalibrationResult = 0; }
CALLBACK(void, setCalibrationResult)(JNIEnv *env, jclass c, jint ns) { ourCalibrationResult = ns; }
CALLBACK(jint, getCalibrationResult)(JNIEnv *env, jclass c) { return ourCalibrationResult; }

/* Properties: the callers pass (name, value); the record id of a name is its index + 1. Values are
   not kept: nothing reads them back. */
CALLBACK(jint, setProperty)(JNIEnv *env, jclass c, jstring name, jstring value) {
  char *n = agent_utf(env, name);
  pthread_mutex_lock(&ourLock);
  int i = strlist_find(&ourPropertyNames, n);
  if (i < 0) i = strlist_add(&ourPropertyNames, n); else free(n);
  pthread_mutex_unlock(&ourLock);
  return i + 1;
}
CALLBACK(jint, findPropertyRecordIndex)(JNIEnv *env, jclass c, jint id) { return id - 1; }
CALLBACK(void, setPropertyByRecordIndex)(JNIEnv *env, jclass c, jint index, jint value) {}
CALLBACK(jint, getStrID)(JNIEnv *env, jclass c, jstring name) {
  char *n = agent_utf(env, name);
  pthread_mutex_lock(&ourLock);
  int i = strlist_find(&ourStrIds, n);
  if (i < 0) i = strlist_add(&ourStrIds, n); else free(n);
  pthread_mutex_unlock(&ourLock);
  return i + 1;
}

/* ---- messages ---- */

CALLBACK(void, messageToLogFile)(JNIEnv *env, jclass c, jstring message) {
  char *m = agent_utf(env, message);
  if (m != NULL) agent_log(m);
  free(m);
}
CALLBACK(void, messageToStdout)(JNIEnv *env, jclass c, jstring message) {
  char *m = agent_utf(env, message);
  printf("%s", m != NULL ? m : "null");
  fflush(stdout);
  free(m);
}
CALLBACK(void, messageToStderr)(JNIEnv *env, jclass c, jstring message) {
  char *m = agent_utf(env, message);
  fprintf(stderr, "%s", m != NULL ? m : "null");
  free(m);
}

/* ---- event tables: names and descriptions; rows are numbered, their cells are not kept (writeTables
   sends no table data, so nothing reads them back) ---- */

typedef struct { char *name; char *description; int rowCount; } EventTable;

static EventTable *ourTables;
static int ourTableCount;

static EventTable *table(int id) {
  return id >= FIRST_EVENT_TABLE && id < FIRST_EVENT_TABLE + ourTableCount ? &ourTables[id - FIRST_EVENT_TABLE] : NULL;
}

CALLBACK(jint, createEventTable)(JNIEnv *env, jclass c, jstring name, jstring description) {
  pthread_mutex_lock(&ourLock);
  ourTables = realloc(ourTables, (ourTableCount + 1) * sizeof(EventTable));
  EventTable *t = &ourTables[ourTableCount];
  memset(t, 0, sizeof *t);
  t->name = agent_utf(env, name);
  t->description = agent_utf(env, description);
  int id = FIRST_EVENT_TABLE + ourTableCount++;
  pthread_mutex_unlock(&ourLock);
  return id;
}

CALLBACK(jstring, getEventTableDescription)(JNIEnv *env, jclass c, jint id) {
  pthread_mutex_lock(&ourLock);
  EventTable *t = table(id);
  jstring res = t != NULL ? (*env)->NewStringUTF(env, t->description != NULL ? t->description : "") : NULL;
  pthread_mutex_unlock(&ourLock);
  return res;
}

/* Row ids start at 1: 0 is Table.NO_ROW. */
CALLBACK(jint, createEventTableRow)(JNIEnv *env, jclass c, jint id) {
  pthread_mutex_lock(&ourLock);
  EventTable *t = table(id);
  int r = t != NULL ? ++t->rowCount : -1;
  pthread_mutex_unlock(&ourLock);
  return r;
}

#ifndef ALVERO_002 /* 002's differs: agent002.c */
CALLBACK(void, closeEventTableRow)(JNIEnv *env, jclass c, jint id, jint r, jstring description) {}
#endif
CALLBACK(void, deleteEventTableRow)(JNIEnv *env, jclass c, jint id, jint r) {}
CALLBACK(void, setEventTableInt32Column)(JNIEnv *env, jclass c, jint id, jint r, jint column, jint value) {}
CALLBACK(void, setEventTableLongColumn)(JNIEnv *env, jclass c, jint id, jint r, jint column, jlong value) {}
CALLBACK(void, setEventTableStringColumn)(JNIEnv *env, jclass c, jint id, jint r, jint column, jstring value) {}
CALLBACK(void, setMinimumRecordedLastingEventTime)(JNIEnv *env, jclass c, jint id, jint ms) {}
CALLBACK(void, clearEventTables)(JNIEnv *env, jclass c, jstring regexp) {}

CALLBACK(jstring, getTopEventTableNames)(JNIEnv *env, jclass c) {
  pthread_mutex_lock(&ourLock);
  size_t size = 1;
  for (int i = 0; i < ourTableCount; i++) size += strlen(ourTables[i].name) + 1;
  char *buf = calloc(size, 1);
  for (int i = 0; i < ourTableCount; i++) {
    if (i > 0) strcat(buf, "\n");
    strcat(buf, ourTables[i].name);
  }
  pthread_mutex_unlock(&ourLock);
  jstring res = (*env)->NewStringUTF(env, buf);
  free(buf);
  return res;
}

/* ---- object ids (JVMTI tags) and object maps (weak references, compared by identity) ---- */

static jlong ourLastObjectId;

CALLBACK(jlong, objectGetID)(JNIEnv *env, jclass c, jobject o) {
  jlong tag = 0;
  if (o == NULL || agent_jvmti == NULL) return 0;
  pthread_mutex_lock(&ourLock);
  (*agent_jvmti)->GetTag(agent_jvmti, o, &tag);
  if (tag == 0 && (*agent_jvmti)->SetTag(agent_jvmti, o, ourLastObjectId + 1) == JVMTI_ERROR_NONE) {
    tag = ++ourLastObjectId;
  }
  pthread_mutex_unlock(&ourLock);
  return tag;
}

typedef struct { jweak key; jint value; } MapEntry;
typedef struct { MapEntry *entries; int count; } ObjectMap;

CALLBACK(jlong, createObjectMap)(JNIEnv *env, jclass c) { return (jlong) (intptr_t) calloc(1, sizeof(ObjectMap)); }

CALLBACK(void, deleteObjectMap)(JNIEnv *env, jclass c, jlong ptr) {
  ObjectMap *m = (ObjectMap *) (intptr_t) ptr;
  for (int i = 0; i < m->count; i++) (*env)->DeleteWeakGlobalRef(env, m->entries[i].key);
  free(m->entries);
  free(m);
}

static MapEntry *map_find(JNIEnv *env, ObjectMap *m, jobject o) {
  for (int i = 0; i < m->count; i++) if ((*env)->IsSameObject(env, m->entries[i].key, o)) return &m->entries[i];
  return NULL;
}

/* 0 means absent. */
CALLBACK(jint, objectMapGet)(JNIEnv *env, jclass c, jlong ptr, jobject o) {
  pthread_mutex_lock(&ourLock);
  MapEntry *e = map_find(env, (ObjectMap *) (intptr_t) ptr, o);
  jint res = e != NULL ? e->value : 0;
  pthread_mutex_unlock(&ourLock);
  return res;
}

/* Returns the previous value (0 if absent); when atomic, stores only if that equals expected. */
CALLBACK(jint, objectMapPut)(JNIEnv *env, jclass c, jlong ptr, jobject o, jint value, jboolean atomic, jint expected) {
  ObjectMap *m = (ObjectMap *) (intptr_t) ptr;
  pthread_mutex_lock(&ourLock);
  MapEntry *e = map_find(env, m, o);
  jint prev = e != NULL ? e->value : 0;
  if (!atomic || prev == expected) {
    if (e == NULL) {
      m->entries = realloc(m->entries, (m->count + 1) * sizeof(MapEntry));
      e = &m->entries[m->count++];
      e->key = (*env)->NewWeakGlobalRef(env, o);
    }
    e->value = value;
  }
  pthread_mutex_unlock(&ourLock);
  return prev;
}

/* ---- fields ---- */

#ifndef ALVERO_002 /* 002's differs: agent002.c */
static jfieldID field_id(JNIEnv *env, jclass cls, jobject instance, jstring name, const char *sig) {
  char *n = agent_utf(env, name);
  jfieldID f = instance != NULL ? (*env)->GetFieldID(env, cls, n, sig) : (*env)->GetStaticFieldID(env, cls, n, sig);
  free(n);
  return f;
}

CALLBACK(jobject, getFieldObjectValue)(JNIEnv *env, jclass c, jclass cls, jobject instance, jstring name, jstring type) {
  char *sig = agent_utf(env, type);
  jfieldID f = field_id(env, cls, instance, name, sig);
  free(sig);
  if (f == NULL) return NULL; /* NoSuchFieldError is pending */
  return instance != NULL ? (*env)->GetObjectField(env, instance, f) : (*env)->GetStaticObjectField(env, cls, f);
}

CALLBACK(jlong, getFieldLongValue)(JNIEnv *env, jclass c, jclass cls, jobject instance, jstring name) {
  jfieldID f = field_id(env, cls, instance, name, "J");
  if (f == NULL) return 0;
  return instance != NULL ? (*env)->GetLongField(env, instance, f) : (*env)->GetStaticLongField(env, cls, f);
}
#endif

/* ---- process exit listeners: the handle is a PID; a listener fires once the PID is gone ---- */

static jlong ourExitPids[64];
static jint ourExitTags[64];
static int ourExitCount;

CALLBACK(void, registerProcessExitListener)(JNIEnv *env, jclass c, jlong pid, jint tag) {
  pthread_mutex_lock(&ourLock);
  if (ourExitCount < 64) {
    ourExitPids[ourExitCount] = pid;
    ourExitTags[ourExitCount++] = tag;
  }
  pthread_mutex_unlock(&ourLock);
}

CALLBACK(jintArray, getExitedProcesses)(JNIEnv *env, jclass c) {
  jint tags[64];
  int n = 0;
  pthread_mutex_lock(&ourLock);
  for (int i = 0; i < ourExitCount;) {
    if (agent_is_live_pid((int) ourExitPids[i])) { i++; continue; }
    tags[n++] = ourExitTags[i];
    ourExitPids[i] = ourExitPids[--ourExitCount];
    ourExitTags[i] = ourExitTags[ourExitCount];
  }
  pthread_mutex_unlock(&ourLock);
  jintArray res = (*env)->NewIntArray(env, n);
  (*env)->SetIntArrayRegion(env, res, 0, n, tags);
  return res;
}

/* ---- probes: a registry of names and activity modes (the stand-in instruments nothing) ---- */

#define PROBE_ON 1
static StrList ourProbeNames;
static jint ourProbeModes[256];

static int probe_add(char *name) {
  int i = strlist_find(&ourProbeNames, name);
  if (i >= 0) { free(name); return i; }
  if (ourProbeNames.count == 256) { free(name); return -1; }
  i = strlist_add(&ourProbeNames, name);
  ourProbeModes[i] = PROBE_ON;
  return i;
}

CALLBACK(jstring, registerProbesByName)(JNIEnv *env, jclass c, jobjectArray names) {
  int n = (*env)->GetArrayLength(env, names);
  pthread_mutex_lock(&ourLock);
  for (int i = 0; i < n; i++) probe_add(agent_utf(env, (*env)->GetObjectArrayElement(env, names, i)));
  pthread_mutex_unlock(&ourLock);
  return NULL;
}

/* Defines each class in the system class loader and registers it under its name. */
CALLBACK(jstring, registerProbesByBytecode)(JNIEnv *env, jclass c, jobjectArray classes, jboolean trusted, jboolean replace) {
  jclass loaderClass = (*env)->FindClass(env, "java/lang/ClassLoader");
  jobject loader = (*env)->CallStaticObjectMethod(env, loaderClass,
      (*env)->GetStaticMethodID(env, loaderClass, "getSystemClassLoader", "()Ljava/lang/ClassLoader;"));
  jmethodID getName = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Class"), "getName", "()Ljava/lang/String;");
  int n = (*env)->GetArrayLength(env, classes);
  for (int i = 0; i < n; i++) {
    jbyteArray bytes = (jbyteArray) (*env)->GetObjectArrayElement(env, classes, i);
    if (bytes == NULL) continue;
    jsize len = (*env)->GetArrayLength(env, bytes);
    jbyte *buf = (*env)->GetByteArrayElements(env, bytes, NULL);
    jclass defined = (*env)->DefineClass(env, NULL, loader, buf, len);
    (*env)->ReleaseByteArrayElements(env, bytes, buf, JNI_ABORT);
    if (defined == NULL) return NULL; /* the class format or linkage error is pending */
    char *name = agent_utf(env, (jstring) (*env)->CallObjectMethod(env, defined, getName));
    pthread_mutex_lock(&ourLock);
    probe_add(name);
    pthread_mutex_unlock(&ourLock);
  }
  return NULL;
}

CALLBACK(void, unregisterProbes)(JNIEnv *env, jclass c, jobjectArray names) {
  int n = (*env)->GetArrayLength(env, names);
  pthread_mutex_lock(&ourLock);
  for (int i = 0; i < n; i++) {
    char *s = agent_utf(env, (*env)->GetObjectArrayElement(env, names, i));
    int k = strlist_find(&ourProbeNames, s);
    if (k >= 0) { free(ourProbeNames.items[k]); ourProbeNames.items[k] = NULL; }
    free(s);
  }
  pthread_mutex_unlock(&ourLock);
}

CALLBACK(jstring, setProbeActivityModes)(JNIEnv *env, jclass c, jobjectArray names, jintArray modes) {
  int n = (*env)->GetArrayLength(env, names);
  char msg[512] = "";
  jint *m = (*env)->GetIntArrayElements(env, modes, NULL);
  pthread_mutex_lock(&ourLock);
  for (int i = 0; i < n; i++) {
    char *s = agent_utf(env, (*env)->GetObjectArrayElement(env, names, i));
    int k = strlist_find(&ourProbeNames, s);
    if (k >= 0) ourProbeModes[k] = m[i]; else if (msg[0] == '\0') snprintf(msg, sizeof msg, "Probe not registered: %s", s);
    free(s);
  }
  pthread_mutex_unlock(&ourLock);
  (*env)->ReleaseIntArrayElements(env, modes, m, JNI_ABORT);
  return msg[0] != '\0' ? (*env)->NewStringUTF(env, msg) : NULL;
}

CALLBACK(jobjectArray, getProbes)(JNIEnv *env, jclass c, jint mode) {
  pthread_mutex_lock(&ourLock);
  int n = 0;
  for (int i = 0; i < ourProbeNames.count; i++) if (ourProbeNames.items[i] != NULL && ourProbeModes[i] == mode) n++;
  jobjectArray res = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
  for (int i = 0, k = 0; i < ourProbeNames.count; i++) {
    if (ourProbeNames.items[i] != NULL && ourProbeModes[i] == mode) {
      (*env)->SetObjectArrayElement(env, res, k++, (*env)->NewStringUTF(env, ourProbeNames.items[i]));
    }
  }
  pthread_mutex_unlock(&ourLock);
  return res;
}

CALLBACK(jboolean, isProbeOn)(JNIEnv *env, jclass c, jstring name) {
  char *s = agent_utf(env, name);
  pthread_mutex_lock(&ourLock);
  int k = strlist_find(&ourProbeNames, s);
  jboolean on = k >= 0 && ourProbeModes[k] == PROBE_ON;
  pthread_mutex_unlock(&ourLock);
  free(s);
  return on;
}

/* ---- method triggers: a probe class patched from the MethodListenerProbe template ---- */

#define TEMPLATE_CLASS "com/alvero/probes/triggers/MethodListenerProbe.class"

typedef struct { unsigned char *data; size_t size, capacity; } Buf;

static void buf_put(Buf *b, const void *p, size_t n) {
  if (n == 0) return;
  if (b->size + n > b->capacity) {
    b->capacity = (b->size + n) * 2;
    b->data = realloc(b->data, b->capacity);
  }
  memcpy(b->data + b->size, p, n);
  b->size += n;
}

/* The template's class file, read through ClassLoader.getSystemResourceAsStream; NULL if absent. */
static jbyteArray template_bytes(JNIEnv *env) {
  jclass loaderClass = (*env)->FindClass(env, "java/lang/ClassLoader");
  jobject in = (*env)->CallStaticObjectMethod(env, loaderClass,
      (*env)->GetStaticMethodID(env, loaderClass, "getSystemResourceAsStream", "(Ljava/lang/String;)Ljava/io/InputStream;"),
      (*env)->NewStringUTF(env, TEMPLATE_CLASS));
  if (in == NULL) return NULL;
  jclass inClass = (*env)->FindClass(env, "java/io/InputStream");
  jbyteArray res = (jbyteArray) (*env)->CallObjectMethod(env, in, (*env)->GetMethodID(env, inClass, "readAllBytes", "()[B"));
  (*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, inClass, "close", "()V"));
  return res;
}

/*
 * A copy of the template class in which each macro (even entries of args) is replaced by its value
 * (odd entries) inside the UTF-8 constants: the class name, callback method names and annotation values.
 */
CALLBACK(jbyteArray, patchTemplateClass)(JNIEnv *env, jclass c, jobjectArray args) {
  jbyteArray template = template_bytes(env);
  if (template == NULL) return NULL;
  int pairs = (*env)->GetArrayLength(env, args) / 2;
  char **from = calloc(pairs + 1, sizeof(char *)), **to = calloc(pairs + 1, sizeof(char *));
  for (int i = 0; i < pairs; i++) {
    from[i] = agent_utf(env, (*env)->GetObjectArrayElement(env, args, 2 * i));
    to[i] = agent_utf(env, (*env)->GetObjectArrayElement(env, args, 2 * i + 1));
  }
  jsize len = (*env)->GetArrayLength(env, template);
  unsigned char *in = (unsigned char *) (*env)->GetByteArrayElements(env, template, NULL);
  Buf out = {0};
  size_t pos = 10; /* magic, version, constant pool count */
  int count = (in[8] << 8) | in[9];
  buf_put(&out, in, pos);
  for (int i = 1; i < count; i++) {
    int tag = in[pos];
    if (tag == 1) {
      size_t n = (in[pos + 1] << 8) | in[pos + 2];
      const unsigned char *p = in + pos + 3, *end = p + n;
      Buf text = {0};
      while (p < end) {
        int k = 0;
        while (k < pairs && !(strlen(from[k]) <= (size_t) (end - p) && memcmp(p, from[k], strlen(from[k])) == 0)) k++;
        if (k < pairs) {
          buf_put(&text, to[k], strlen(to[k]));
          p += strlen(from[k]);
        } else {
          buf_put(&text, p++, 1);
        }
      }
      unsigned char head[3] = {1, (unsigned char) (text.size >> 8), (unsigned char) text.size};
      buf_put(&out, head, 3);
      buf_put(&out, text.data, text.size);
      free(text.data);
      pos += 3 + n;
    } else {
      /* the other constants keep their size: 2 slots for long and double */
      size_t n = tag == 5 || tag == 6 ? 9 : tag == 15 ? 4 : tag == 7 || tag == 8 || tag == 16 || tag == 19 || tag == 20 ? 3 : 5;
      buf_put(&out, in + pos, n);
      pos += n;
      if (tag == 5 || tag == 6) i++;
    }
  }
  buf_put(&out, in + pos, len - pos);
  (*env)->ReleaseByteArrayElements(env, template, (jbyte *) in, JNI_ABORT);
  for (int i = 0; i < pairs; i++) {
    free(from[i]);
    free(to[i]);
  }
  free(from);
  free(to);
  jbyteArray res = (*env)->NewByteArray(env, out.size);
  (*env)->SetByteArrayRegion(env, res, 0, out.size, (jbyte *) out.data);
  free(out.data);
  return res;
}

/* ---- com.alvero.Natives (the attach tool and process queries) ---- */

NATIVES(jboolean, isLivePID)(JNIEnv *env, jclass c, jint pid) { return agent_is_live_pid(pid); }
NATIVES(jintArray, fillMarked)(JNIEnv *env, jclass c, jint flags) { return agent_fill_marked(env, flags); }
NATIVES(jstring, getHostID)(JNIEnv *env, jclass c) { return agent_host_id(env); }
