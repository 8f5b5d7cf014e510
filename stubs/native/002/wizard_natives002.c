/*
 * Stand-in for the two natives of 002's com.alvero.Natives that the console integration wizard
 * reaches: messageToLogFile (through util.Log) writes to the agent log, and validateStartupOptions
 * checks the option string the wizard is about to write. The real engine's option table cannot be
 * had; the check follows what the option names of the code imply:
 *   - options are comma-separated, each "name" or "name=value", the name made of letters, digits
 *     and '_';
 *   - the on/off switches (disablestacktelemetry, disableexceptiontelemetry, disableall, sampling,
 *     tracing, disabletracing, disablealloc, recursive, onlylocal) take no value;
 *   - delay, port, ideport, alloceach and allocsizelimit take a decimal number;
 *   - sessionname, dir and probe_disable take a non-empty value.
 * Other well-formed names pass. It returns "" when every option passes, else the first failing one.
 */
#include "agent_common.h"

#include <jni.h>
#include <stdlib.h>
#include <string.h>

static int in_list(const char *name, size_t len, const char *const *list) {
  for (; *list != NULL; list++) {
    if (strlen(*list) == len && strncmp(*list, name, len) == 0) return 1;
  }
  return 0;
}

static int is_number(const char *s, size_t len) {
  if (len == 0) return 0;
  for (size_t i = 0; i < len; i++) {
    if (s[i] < '0' || s[i] > '9') return 0;
  }
  return 1;
}

static int option_valid(const char *opt, size_t len) {
  static const char *const noValue[] = {"disablestacktelemetry", "disableexceptiontelemetry", "disableall", "sampling",
      "tracing", "disabletracing", "disablealloc", "recursive", "onlylocal", NULL};
  static const char *const number[] = {"delay", "port", "ideport", "alloceach", "allocsizelimit", NULL};
  static const char *const text[] = {"sessionname", "dir", "probe_disable", NULL};
  const char *eq = memchr(opt, '=', len);
  size_t nameLen = eq != NULL ? (size_t) (eq - opt) : len;
  if (nameLen == 0) return 0;
  for (size_t i = 0; i < nameLen; i++) {
    char c = opt[i];
    if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_')) return 0;
  }
  if (in_list(opt, nameLen, noValue)) return eq == NULL;
  const char *value = eq != NULL ? eq + 1 : "";
  size_t valueLen = eq != NULL ? len - nameLen - 1 : 0;
  if (in_list(opt, nameLen, number)) return is_number(value, valueLen);
  if (in_list(opt, nameLen, text)) return valueLen > 0;
  return 1;
}

JNIEXPORT jstring JNICALL Java_com_alvero_Natives_validateStartupOptions(JNIEnv *env, jclass cls, jstring options) {
  (void) cls;
  const char *chars = (*env)->GetStringUTFChars(env, options, NULL);
  jstring res = NULL;
  for (const char *p = chars; res == NULL && *p != '\0';) {
    size_t len = strcspn(p, ",");
    if (len > 0 && !option_valid(p, len)) {
      char *bad = strndup(p, len);
      res = (*env)->NewStringUTF(env, bad);
      free(bad);
    }
    p += len;
    if (*p == ',') p++;
  }
  (*env)->ReleaseStringUTFChars(env, options, chars);
  return res != NULL ? res : (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_alvero_Natives_messageToLogFile(JNIEnv *env, jclass cls, jstring message) {
  (void) cls;
  char *m = agent_utf(env, message);
  if (m != NULL) agent_log(m);
  free(m);
}
