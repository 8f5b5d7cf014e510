/*
 * Stand-in for the shared part of the profiler's native agent library: agent start, process marker
 * and OS queries. See agent_common.h.
 */
#define _GNU_SOURCE
#include "agent_common.h"

#include <dirent.h>
#include <dlfcn.h>
#include <errno.h>
#include <limits.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/resource.h>
#include <time.h>
#include <unistd.h>

#define MARKER_DIR "/tmp"
#define MARKER_PREFIX "alvero-marker-"

jvmtiEnv *agent_jvmti;
int agent_attached;

static char *ourOptions;
static const char *ourStartClass;
static const char *ourJarRelPath;
static jlong ourUptimeBaseMs = -1;
static jlong ourUptimeCorrectionMs;

static jlong monotonic_ms(void) {
  struct timespec ts;
  clock_gettime(CLOCK_MONOTONIC, &ts);
  return (jlong) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

__attribute__((constructor)) static void on_library_load(void) {
  ourUptimeBaseMs = monotonic_ms();
}

char *agent_utf(JNIEnv *env, jstring s) {
  if (s == NULL) return NULL;
  const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
  char *res = strdup(chars);
  (*env)->ReleaseStringUTFChars(env, s, chars);
  return res;
}

void agent_marker_path(int pid, char *buf, size_t size) {
  snprintf(buf, size, "%s/%s%d", MARKER_DIR, MARKER_PREFIX, pid);
}

static void remove_marker(void) {
  char path[PATH_MAX];
  agent_marker_path(getpid(), path, sizeof path);
  unlink(path);
}

static void create_marker(void) {
  char path[PATH_MAX];
  agent_marker_path(getpid(), path, sizeof path);
  FILE *f = fopen(path, "w");
  if (f != NULL) {
    fclose(f);
    atexit(remove_marker);
  }
}

/* Loads a class through ClassLoader.getSystemClassLoader().loadClass; NULL (exception cleared) if absent. */
static jclass load_system_class(JNIEnv *env, const char *name) {
  jclass loaderClass = (*env)->FindClass(env, "java/lang/ClassLoader");
  jmethodID getSystem = (*env)->GetStaticMethodID(env, loaderClass, "getSystemClassLoader", "()Ljava/lang/ClassLoader;");
  jmethodID loadClass = (*env)->GetMethodID(env, loaderClass, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
  jobject loader = (*env)->CallStaticObjectMethod(env, loaderClass, getSystem);
  jclass res = (jclass) (*env)->CallObjectMethod(env, loader, loadClass, (*env)->NewStringUTF(env, name));
  if ((*env)->ExceptionCheck(env)) {
    (*env)->ExceptionClear(env);
    return NULL;
  }
  return res;
}

/* <install>/<jarRelPath>, install being three levels above this library file. */
static int find_jar(char *buf, size_t size) {
  Dl_info info;
  char lib[PATH_MAX];
  if (dladdr((void *) find_jar, &info) == 0 || info.dli_fname == NULL || realpath(info.dli_fname, lib) == NULL) {
    return 0;
  }
  for (int i = 0; i < 3; i++) {
    char *slash = strrchr(lib, '/');
    if (slash == NULL) return 0;
    *slash = '\0';
  }
  snprintf(buf, size, "%s/%s", lib, ourJarRelPath);
  return access(buf, R_OK) == 0;
}

static jint start_java(jvmtiEnv *jvmti, JNIEnv *env) {
  jclass cls = load_system_class(env, ourStartClass);
  if (cls == NULL) {
    char jar[PATH_MAX];
    if (find_jar(jar, sizeof jar) && (*jvmti)->AddToSystemClassLoaderSearch(jvmti, jar) == JVMTI_ERROR_NONE) {
      cls = load_system_class(env, ourStartClass);
    }
  }
  if (cls == NULL) {
    fprintf(stderr, "[alvero agent] %s is not on the class path and no jar was found beside the agent\n", ourStartClass);
    return JNI_ERR;
  }
  jmethodID start = (*env)->GetStaticMethodID(env, cls, "start", "(Ljava/lang/String;)V");
  if (start != NULL) {
    (*env)->CallStaticVoidMethod(env, cls, start, (*env)->NewStringUTF(env, ourOptions));
  }
  if ((*env)->ExceptionCheck(env)) {
    (*env)->ExceptionDescribe(env);
    return JNI_ERR;
  }
  create_marker();
  return JNI_OK;
}

static void JNICALL on_vm_init(jvmtiEnv *jvmti, JNIEnv *env, jthread thread) {
  start_java(jvmti, env);
}

jint agent_start(JavaVM *vm, const char *options, int attached, const char *startClass, const char *jarRelPath) {
  if (agent_jvmti != NULL) {
    return JNI_OK; /* already loaded into this JVM */
  }
  if ((*vm)->GetEnv(vm, (void **) &agent_jvmti, JVMTI_VERSION_1_2) != JNI_OK) {
    return JNI_ERR;
  }
  jvmtiCapabilities caps;
  memset(&caps, 0, sizeof caps);
  caps.can_tag_objects = 1;
  (*agent_jvmti)->AddCapabilities(agent_jvmti, &caps);
  ourOptions = strdup(options != NULL ? options : "");
  ourStartClass = startClass;
  ourJarRelPath = jarRelPath;
  agent_attached = attached;
  if (attached) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
      return JNI_ERR;
    }
    return start_java(agent_jvmti, env);
  }
  jvmtiEventCallbacks callbacks;
  memset(&callbacks, 0, sizeof callbacks);
  callbacks.VMInit = on_vm_init;
  (*agent_jvmti)->SetEventCallbacks(agent_jvmti, &callbacks, sizeof callbacks);
  (*agent_jvmti)->SetEventNotificationMode(agent_jvmti, JVMTI_ENABLE, JVMTI_EVENT_VM_INIT, NULL);
  return JNI_OK;
}

int agent_is_live_pid(int pid) {
  return pid > 0 && (kill(pid, 0) == 0 || errno == EPERM);
}

static int parent_pid(int pid) {
  char path[64], buf[512];
  snprintf(path, sizeof path, "/proc/%d/stat", pid);
  FILE *f = fopen(path, "r");
  if (f == NULL) return 0;
  size_t n = fread(buf, 1, sizeof buf - 1, f);
  fclose(f);
  buf[n] = '\0';
  /* "pid (comm) state ppid ...": comm may hold spaces, so read after the last ')' */
  char *p = strrchr(buf, ')');
  int ppid = 0;
  if (p != NULL) sscanf(p + 1, " %*c %d", &ppid);
  return ppid;
}

jintArray agent_fill_marked(JNIEnv *env, int flags) {
  DIR *dir = opendir(MARKER_DIR);
  if (dir == NULL) return NULL;
  jint values[3 * 256];
  int count = 0;
  struct dirent *e;
  while ((e = readdir(dir)) != NULL && count < 256) {
    if (strncmp(e->d_name, MARKER_PREFIX, strlen(MARKER_PREFIX)) != 0) continue;
    int pid = atoi(e->d_name + strlen(MARKER_PREFIX));
    if (!agent_is_live_pid(pid)) continue;
    values[count * 3] = pid;
    values[count * 3 + 1] = parent_pid(pid);
    values[count * 3 + 2] = flags;
    count++;
  }
  closedir(dir);
  jintArray res = (*env)->NewIntArray(env, count * 3);
  (*env)->SetIntArrayRegion(env, res, 0, count * 3, values);
  return res;
}

jlong agent_uptime_ms(void) {
  return monotonic_ms() - ourUptimeBaseMs + ourUptimeCorrectionMs;
}

void agent_correct_uptime_ms(jlong uptimeMs) {
  ourUptimeCorrectionMs = uptimeMs - (monotonic_ms() - ourUptimeBaseMs);
}

static jlong rusage_ns(int who) {
  struct rusage u;
  getrusage(who, &u);
  return ((jlong) u.ru_utime.tv_sec + u.ru_stime.tv_sec) * 1000000000LL + ((jlong) u.ru_utime.tv_usec + u.ru_stime.tv_usec) * 1000LL;
}

jlong agent_process_cpu_ns(int includingChildren) {
  return rusage_ns(RUSAGE_SELF) + (includingChildren ? rusage_ns(RUSAGE_CHILDREN) : 0);
}

jlong agent_thread_cpu_ns(void) {
  struct timespec ts;
  clock_gettime(CLOCK_THREAD_CPUTIME_ID, &ts);
  return (jlong) ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

jlong agent_physical_memory_bytes(void) {
  long pages = 0, resident = 0;
  FILE *f = fopen("/proc/self/statm", "r");
  if (f == NULL) return -1;
  if (fscanf(f, "%ld %ld", &pages, &resident) != 2) resident = -1;
  fclose(f);
  return resident < 0 ? -1 : (jlong) resident * sysconf(_SC_PAGESIZE);
}

jstring agent_host_id(JNIEnv *env) {
  char buf[256] = "";
  FILE *f = fopen("/etc/machine-id", "r");
  if (f == NULL || fgets(buf, sizeof buf, f) == NULL) {
    gethostname(buf, sizeof buf - 1);
  }
  if (f != NULL) fclose(f);
  buf[strcspn(buf, "\r\n")] = '\0';
  return (*env)->NewStringUTF(env, buf);
}

void agent_log(const char *text) {
  char path[PATH_MAX];
  snprintf(path, sizeof path, "%s/alvero-agent-%d.log", MARKER_DIR, (int) getpid());
  FILE *f = fopen(path, "a");
  if (f == NULL) return;
  fprintf(f, "%s\n", text);
  fclose(f);
}
