/*
 * Stand-in for the native profiling engine of the 002 part (libyjpagent.so), which cannot be
 * rebuilt. It is 003's stand-in (agent003.c, included below) for every native whose signature the
 * two parts share, plus the natives of 002's com.alvero.runtime.Callback that differ or that only
 * 002 has. Loaded by -agentpath or attach, it puts 002's jar and then 003's jar (002_alvero's install
 * layout: lib/alvero.jar, lib/alvero-003.jar) on the system class loader search and starts 002's
 * com.alvero.runtime.Core with the options.
 */
#define ALVERO_002
#include "../003/agent003.c"

/* 002's jar first, so its own classes win over 003's, then 003's for the classes only 003 holds */
#define JARS_002 "lib/alvero.jar:lib/alvero-003.jar"

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
  return agent_start(vm, options, 0, "com.alvero.runtime.Core", JARS_002);
}

JNIEXPORT jint JNICALL Agent_OnAttach(JavaVM *vm, char *options, void *reserved) {
  return agent_start(vm, options, 1, "com.alvero.runtime.Core", JARS_002);
}

/* ---- modes: the status bits are the mode flags the client sent ---- */

#define CPU_BITS_002 0x100C   /* sampling 0x4, tracing 0xC, call counting 0x1004 */
#define ALLOCATION_BITS_002 0x6002   /* exact stacks 0x2, sampled stacks 0x2002, object counting 0x4002 */

CALLBACK(jstring, startCPUProfiling)(JNIEnv *env, jclass c, jlong flags, jstring reserved) {
  set_bits(CPU_BITS_002, flags & CPU_BITS_002);
  return NULL;
}
CALLBACK(void, stopCPUProfiling)(JNIEnv *env, jclass c, jboolean save) { set_bits(CPU_BITS_002, 0); }

CALLBACK(jstring, startAllocationRecording)(JNIEnv *env, jclass c, jint recordEach, jint sizeLimit, jlong flags) {
  ourRecordEach = recordEach;
  ourSizeLimit = sizeLimit;
  set_bits(ALLOCATION_BITS_002, flags & ALLOCATION_BITS_002);
  return NULL;
}
CALLBACK(void, stopAllocationRecording)(JNIEnv *env, jclass c) { set_bits(ALLOCATION_BITS_002, 0); }

/* No profiling data is recorded and no class is instrumented: nothing to clear or retransform. */
CALLBACK(void, clearCPUData)(JNIEnv *env, jclass c) {}
CALLBACK(void, retransformClassesLoadedBeforeAgentWasAttached0)(JNIEnv *env, jclass c) {}
/* No allocation is counted natively. */
CALLBACK(jlong, getNativeAllocationCounterResult)(JNIEnv *env, jclass c) { return 0; }

CALLBACK(void, closeEventTableRow)(JNIEnv *env, jclass c, jint id, jint r, jboolean exceptionOnly, jstring exception) {}

/* ---- messages and settings ---- */

CALLBACK(void, message)(JNIEnv *env, jclass c, jstring title, jstring text) {
  char *t = agent_utf(env, title), *m = agent_utf(env, text);
  char *line = malloc(strlen(t) + strlen(m) + 3);
  sprintf(line, "%s: %s", t, m);
  agent_log(line);
  free(line);
  free(t);
  free(m);
}

/* The agent's own settings by key; no option sets them, so they keep their defaults. */
CALLBACK(jlong, dispatchLong)(JNIEnv *env, jclass c, jstring key) {
  char *k = agent_utf(env, key);
  jlong res = strcmp(k, "d_socket_timeout_ms") == 0 ? -1 : 0; /* -1: no timeout set; d_no_http: 0, HTTP on */
  free(k);
  return res;
}

CALLBACK(jobject, dispatchNullable)(JNIEnv *env, jclass c, jstring key) {
  char *k = agent_utf(env, key);
  jobject res = NULL;
  if (strcmp(k, "d_host_id") == 0) {
    res = agent_host_id(env);
  }
  free(k);
  return res;
}

/* ---- fields and methods by JNI id ---- */

CALLBACK(jlong, getFieldID)(JNIEnv *env, jclass c, jclass cls, jstring name, jstring signature, jboolean isStatic) {
  char *n = agent_utf(env, name), *s = agent_utf(env, signature);
  jfieldID f = isStatic ? (*env)->GetStaticFieldID(env, cls, n, s) : (*env)->GetFieldID(env, cls, n, s);
  free(n);
  free(s);
  return (jlong) (intptr_t) f;
}

CALLBACK(jobject, getFieldObjectValue)(JNIEnv *env, jclass c, jclass cls, jobject instance, jlong id) {
  jfieldID f = (jfieldID) (intptr_t) id;
  return instance != NULL ? (*env)->GetObjectField(env, instance, f) : (*env)->GetStaticObjectField(env, cls, f);
}

CALLBACK(jlong, getFieldLongValue)(JNIEnv *env, jclass c, jclass cls, jobject instance, jlong id) {
  jfieldID f = (jfieldID) (intptr_t) id;
  return instance != NULL ? (*env)->GetLongField(env, instance, f) : (*env)->GetStaticLongField(env, cls, f);
}

CALLBACK(jlong, getMethodID)(JNIEnv *env, jclass c, jclass cls, jstring name, jstring signature, jboolean isStatic) {
  char *n = agent_utf(env, name), *s = agent_utf(env, signature);
  jmethodID m = isStatic ? (*env)->GetStaticMethodID(env, cls, n, s) : (*env)->GetMethodID(env, cls, n, s);
  free(n);
  free(s);
  return (jlong) (intptr_t) m;
}

CALLBACK(jobject, callObjectMethod0)(JNIEnv *env, jclass c, jclass cls, jobject instance, jlong id) {
  jmethodID m = (jmethodID) (intptr_t) id;
  return instance != NULL ? (*env)->CallObjectMethod(env, instance, m) : (*env)->CallStaticObjectMethod(env, cls, m);
}

CALLBACK(jobject, callObjectMethod1)(JNIEnv *env, jclass c, jclass cls, jobject instance, jlong id, jobject arg) {
  jmethodID m = (jmethodID) (intptr_t) id;
  return instance != NULL ? (*env)->CallObjectMethod(env, instance, m, arg) : (*env)->CallStaticObjectMethod(env, cls, m, arg);
}
