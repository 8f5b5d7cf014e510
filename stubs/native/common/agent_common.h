/*
 * Stand-in for the shared part of the profiler's native agent library (the native profiling engine
 * cannot be rebuilt). It does the host's part only: it starts the agent's Java code in the JVM it is
 * loaded into, leaves the process marker that attach tools look for, and answers process questions
 * from the OS. Each part (003, 002) builds its own library from this file and its own natives file.
 */
#ifndef ALVERO_AGENT_COMMON_H
#define ALVERO_AGENT_COMMON_H

#include <jni.h>
#include <jvmti.h>

/* The JVMTI environment of the loaded agent; NULL when the library was loaded by System.load. */
extern jvmtiEnv *agent_jvmti;
/* 1 when the agent came in by attach (Agent_OnAttach), 0 when by -agentpath. */
extern int agent_attached;

/*
 * Agent_OnLoad / Agent_OnAttach body: calls the static void method `start(String options)` of
 * startClass (dotted name) once the VM is live. When the class is not visible to the system class
 * loader, the jar at <install>/<jarRelPath> is added to its search path first, install being three
 * levels above this library (<install>/bin/<platform>/lib*.so).
 */
jint agent_start(JavaVM *vm, const char *options, int attached, const char *startClass, const char *jarRelPath);

/* 1 when a process with this PID exists (kill(pid, 0)). */
int agent_is_live_pid(int pid);
/* PIDs whose agent has left its marker: triples (pid, parent pid, flags), or NULL when none. */
jintArray agent_fill_marked(JNIEnv *env, int flags);
/* Path of the marker file of a PID. */
void agent_marker_path(int pid, char *buf, size_t size);

/* Milliseconds since the library was loaded, plus the correction set by agent_correct_uptime_ms. */
jlong agent_uptime_ms(void);
void agent_correct_uptime_ms(jlong uptimeMs);
jlong agent_process_cpu_ns(int includingChildren);
jlong agent_thread_cpu_ns(void);
jlong agent_physical_memory_bytes(void);
/* The machine id (/etc/machine-id, else the host name). */
jstring agent_host_id(JNIEnv *env);
/* Appends a line to the agent log (<tmp>/alvero-agent-<pid>.log). */
void agent_log(const char *text);
/* Java String to a malloc'ed UTF-8 C string (NULL for null); free() it. */
char *agent_utf(JNIEnv *env, jstring s);

#endif
