/*
 * Looks up JVM method and field IDs through Callback and uses them to call methods with no
 * argument or one argument, and to read or write object and long fields. Each call works on an
 * instance, or statically on clazz when the object is null. Each public call first resolves an ID
 * with getMethodID or getFieldID. These split an optional "name:descriptor" string, fall back to a
 * default descriptor, and remember the result, including a failed 0, in one of four per-class
 * caches. An ID of 0 ends the call early with null or 0. Any Throwable from the lookup or the call
 * is reported to the optional CallStatus instead of propagating.
 */
package com.alvero.probes;

import com.alvero.runtime.Callback;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ReflectionUtil {

  /**
   * The caches are kept apart for instance and static members because a lookup passes its own
   * isStatic flag. Which cache is used follows from whether the target object is null.
   */
  private static final MemberIDCache ourClass2InstanceMethodID = new MemberIDCache();
  private static final MemberIDCache ourClass2StaticMethodID = new MemberIDCache();
  private static final MemberIDCache ourClass2InstanceFieldID = new MemberIDCache();
  private static final MemberIDCache ourClass2StaticFieldID = new MemberIDCache();
  
  /**
   * Separates a member name from its JVM descriptor, as in "getName:()Ljava/lang/String;". Only
   * the first occurrence is used to split.
   */
  public static final String SIG_SEP = ":";
  public static final String OBJECT_SIG = "Ljava/lang/Object;";
  public static final String STRING_SIG = "Ljava/lang/String;";
  /**
   * Default method descriptor: no arguments and a String result. getMethodID uses it when the name
   * carries no SIG_SEP.
   */
  public static final String STRING_METHOD_0_SIG = "()" + STRING_SIG;
  
  // callObjectMethod
  
  @Nullable
  public static Object callMethod0(
      @NotNull Class clazz,
      @Nullable Object obj,
      @NotNull String methName,
      @Nullable CallStatus status)
  {
    if (clazz == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (methName == null) throw new IllegalArgumentException("Parameter 3 must not be null");
    
    // A null obj selects the static cache and a static lookup, and clazz is then the class whose
    // static method is called.
    long methID = getMethodID(clazz, obj == null, methName, status);
    // 0 means the lookup failed now or earlier and was cached; getMethodID has already reported it
    // to status.
    if (methID == 0) return null;
    try {
      return Callback.callObjectMethod0(clazz, obj, methID);
    }
    catch (final Throwable t) {
      if (status != null) {
        status.fail(t);
      }
      return null;
    }
  }
    
  @Nullable
  public static String callMethod0String(
      @NotNull Object obj,
      @NotNull String methName,
      @Nullable CallStatus status)
  {
    if (obj == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (methName == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    // Without a descriptor in methName the default STRING_METHOD_0_SIG applies. The cast runs
    // outside callMethod0's catch, so a non-String result from an explicit descriptor is not
    // reported through status.
    return (String) callMethod0(obj.getClass(), obj, methName, status);
  }
  
  @Nullable
  public static String callMethod0String(@NotNull Object obj, @NotNull String methName) {
    if (obj == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (methName == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    return callMethod0String(obj, methName, null);
  }
  
  @Nullable
  public static Object callMethod0(@NotNull Object obj, @NotNull String methName) {
    if (obj == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (methName == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    // Uses the runtime class of obj, so the method is resolved on the most derived class. With no
    // status, failures only show as a null result.
    return callMethod0(obj.getClass(), obj, methName, null);
  }

  @Nullable
  public static Object callMethod1(
      @NotNull Class clazz,
      @Nullable Object obj,
      @NotNull String methName,
      @Nullable Object arg,
      @Nullable CallStatus status)
  {
    if (clazz == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (methName == null) throw new IllegalArgumentException("Parameter 3 must not be null");
    
    // Only the name string decides the ID, so a one-argument call needs its descriptor after
    // SIG_SEP, such as "add:(Ljava/lang/Object;)Z". The default descriptor describes a method
    // without arguments.
    long methID = getMethodID(clazz, obj == null, methName, status);
    if (methID == 0) return null;

    try {
      return Callback.callObjectMethod1(clazz, obj, methID, arg);
    }
    catch (final Throwable t) {
      if (status != null) {
        status.fail(t);
      }
      return null;
    }
  }
  
  // Object fields
  
  public static @Nullable Object getFieldValue(@NotNull Object obj, String name) {
    if (obj == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (name == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    // Instance read on the runtime class with no status, so a missing field just yields null.
    return getFieldValue(obj.getClass(), obj, name, null);
  }
  
  public static @Nullable Object getFieldValue(
      @NotNull Class clazz,
      @Nullable Object obj,
      @NotNull String name,
      @Nullable CallStatus status)
  {
    if (clazz == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (name == null) throw new IllegalArgumentException("Parameter 3 must not be null");
    
    // Without ":" in name, the field signature defaults to OBJECT_SIG.
    long fieldID = getFieldID(clazz, obj == null, name.contains(SIG_SEP) ? name : name + SIG_SEP + OBJECT_SIG, status);
    // Example: "myParent" becomes "myParent:Ljava/lang/Object;", and that expanded string is also
    // the cache key. Passing the full form directly hits the same entry.
    if (fieldID == 0) return null;
    try {
      return Callback.getFieldObjectValue(clazz, obj, fieldID);
    }
    catch (final Throwable t) {
      if (status != null) {
        status.fail(t);
      }
      return null;
    }
  }

  public static void setFieldObjectValue(
      @NotNull Class clazz,
      @Nullable Object obj,
      @NotNull String name,
      @Nullable Object value,
      @Nullable CallStatus status)
  {
    if (clazz == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (name == null) throw new IllegalArgumentException("Parameter 3 must not be null");

    // Uses the same name expansion as getFieldValue, so a read and a write of one field share a
    // cache entry.
    long fieldID = getFieldID(clazz, obj == null, name.contains(SIG_SEP) ? name : name + SIG_SEP + OBJECT_SIG, status);
    if (fieldID == 0) {
      return;
    }

    try {
      // Failures are visible only through status; with a null status a failed write goes
      // unnoticed.
      Callback.setFieldObjectValue(clazz, obj, fieldID, value);
    }
    catch (Throwable t) {
      if (status != null) {
        status.fail(t);
      }
    }
  }

  public static long getFieldLongValue(
      @NotNull Class clazz,
      @Nullable Object obj,
      @NotNull String fieldName,
      @Nullable CallStatus status)
  {
    if (clazz == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (fieldName == null) throw new IllegalArgumentException("Parameter 3 must not be null");

    // fieldName is used as given. Without SIG_SEP, getFieldID falls back to the long descriptor
    // "J", so "count" looks up a long field named count.
    long fieldID = getFieldID(clazz, obj == null, fieldName, status);
    if (fieldID == 0) {
      return 0;
    }

    try {
      // A stored value of 0 and a failure both return 0; only status tells them apart.
      return Callback.getFieldLongValue(clazz, obj, fieldID);
    }
    catch (Throwable t) {
      if (status != null) {
        status.fail(t);
      }
      return 0;
    }
  }

  /**
   * @param name method name, optionally followed by SIG_SEP and the method signature
   *     in the Java signature format; without it STRING_METHOD_0_SIG is used
   * @return value != 0 in case of success
   */
  private static long getMethodID(
      @NotNull Class clazz,
      boolean isStatic,
      @NotNull String name,
      @Nullable CallStatus status)
  {
    if (clazz == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (name == null) throw new IllegalArgumentException("Parameter 3 must not be null");

    // A cache hit returns without calling Callback, even when the cached ID is 0. A method that
    // was missing once is therefore not looked up again for this class and name.
    final MemberIDCache cache = isStatic ? ourClass2StaticMethodID : ourClass2InstanceMethodID;
    {
      final Long methodObj = cache.get(clazz, name);
      if (methodObj != null) {
        final long methodID = methodObj.longValue();
        if (methodID == 0 && status != null) {
          status.fail("method not found (cached)");
        }
        return methodID;
      }
    }

    String methName;
    String methSig;
    // Splits at the first SIG_SEP. Example: "toString:()Ljava/lang/String;" gives sepIndex 8, the
    // name "toString" and the descriptor "()Ljava/lang/String;".
    int sepIndex = name.indexOf(SIG_SEP);
    if (sepIndex < 0) {
      methName = name;
      methSig = STRING_METHOD_0_SIG;
    } else {
      methName = name.substring(0, sepIndex);
      methSig = name.substring(sepIndex + SIG_SEP.length());
    }

    // Stays 0 if Callback throws, so that failure is cached like a missing method.
    long methodID = 0;
    try {
      methodID = Callback.getMethodID(clazz, methName, methSig, isStatic);
      if (methodID == 0 && status != null) {
        status.fail("method not found");
      }
    }
    catch (Throwable t) {
      if (status != null) {
        status.fail(t);
      }
    }

    // Keyed by the full string as passed, so "toString" and "toString:()Ljava/lang/String;" are
    // separate entries even though they resolve the same method. Two threads missing at once may
    // both resolve and both store; the later put wins.
    cache.put(clazz, name, methodID);
    return methodID;
  }

  private static long getFieldID(
      @NotNull Class clazz,
      boolean isStatic,
      @NotNull String name,
      @Nullable CallStatus status)
  {
    if (clazz == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (name == null) throw new IllegalArgumentException("Parameter 3 must not be null");

    // Same scheme as getMethodID: one cache per static or instance kind, keyed by class and the
    // full name string, with 0 results cached as well.
    MemberIDCache cache = isStatic ? ourClass2StaticFieldID : ourClass2InstanceFieldID;
    {
      Long fieldObj = cache.get(clazz, name);
      if (fieldObj != null) {
        long fieldID = fieldObj.longValue();
        if (fieldID == 0 && status != null) {
          status.fail("field not found (cached)");
        }
        return fieldID;
      }
    }

    String fieldName;
    String fieldSig;
    int sepIndex = name.indexOf(SIG_SEP);
    if (sepIndex < 0) {
      fieldName = name;
      // "J" is the JVM descriptor for long, which matches getFieldLongValue; the object field
      // methods pass OBJECT_SIG in the name instead.
      fieldSig = "J";
    } else {
      fieldName = name.substring(0, sepIndex);
      fieldSig = name.substring(sepIndex + SIG_SEP.length());
    }

    // Stays 0 when Callback throws. The zero is cached below, so later calls report "field not
    // found (cached)" without another lookup.
    long fieldID = 0;
    try {
      fieldID = Callback.getFieldID(clazz, fieldName, fieldSig, isStatic);
      if (fieldID == 0 && status != null) {
        status.fail("field not found");
      }
    }
    catch (Throwable t) {
      if (status != null) {
        status.fail(t);
      }
    }

    cache.put(clazz, name, fieldID);
    return fieldID;
  }

  /**
   * Two-level cache: a WeakHashMap from Class to a ConcurrentHashMap from name string to boxed ID.
   * The outer map is only touched inside the synchronized getLastMap, while inner maps are read
   * and written without that lock. The inner maps hold only strings and Longs, so a class entry
   * can drop out once the Class is otherwise unreachable.
   */
  private static class MemberIDCache {
    private final WeakHashMap myClass2Info = new WeakHashMap();

    @Nullable
    Long get(@NotNull Class clazz, String name) {
      if (clazz == null) throw new IllegalArgumentException("Parameter 1 must not be null");
      if (name == null) throw new IllegalArgumentException("Parameter 2 must not be null");
      return (Long) getLastMap(clazz).get(name);
    }

    void put(@NotNull Class clazz, String name, long value) {
      if (clazz == null) throw new IllegalArgumentException("Parameter 1 must not be null");
      if (name == null) throw new IllegalArgumentException("Parameter 2 must not be null");
      getLastMap(clazz).put(name, value);
    }

    @NotNull
    private synchronized ConcurrentHashMap getLastMap(@NotNull Class clazz) {
      if (clazz == null) throw new IllegalArgumentException("Parameter 1 must not be null");
      ConcurrentHashMap lastMap = (ConcurrentHashMap) myClass2Info.get(clazz);
      if (lastMap == null) {
        lastMap = new ConcurrentHashMap();
        myClass2Info.put(clazz, lastMap);
      }
      return lastMap;
    }
  }

  private static class MemberIDCache_TLS {
    private final ThreadLocal myClass2Info = new ThreadLocal() {
      protected WeakHashMap initialValue() {
        return new WeakHashMap();
      }
    };

    @Nullable
    Long get(@NotNull Class clazz, String name) {
      if (clazz == null) throw new IllegalArgumentException("Parameter 1 must not be null");
      if (name == null) throw new IllegalArgumentException("Parameter 2 must not be null");
      return (Long) getLastMap(clazz).get(name);
    }

    void put(@NotNull Class clazz, String name, long value) {
      if (clazz == null) throw new IllegalArgumentException("Parameter 1 must not be null");
      if (name == null) throw new IllegalArgumentException("Parameter 2 must not be null");
      getLastMap(clazz).put(name, value);
    }

    @NotNull
    private HashMap getLastMap(@NotNull Class clazz) {
      if (clazz == null) throw new IllegalArgumentException("Parameter 1 must not be null");

      WeakHashMap mapOfMaps = (WeakHashMap) myClass2Info.get();
      HashMap lastMap = (HashMap) mapOfMaps.get(clazz);
      if (lastMap == null) {
        lastMap = new HashMap();
        mapOfMaps.put(clazz, lastMap);
      }
      return lastMap;
    }
  }
  
  /**
   * Example: a nested class keeps its '$' from getName, so java.util.Map.Entry gives
   * "Ljava/util/Map$Entry;".
   */
  public static String getClassSignature(@NotNull Class clazz) {
    if (clazz == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    // JVM type signature of the class, e.g. "Ljava/lang/String;"
    return "L" + clazz.getName().replace('.', '/') + ';';
  }
  
}
