/*
 * Converts objects to and from one-line text of the form "Name key=value key=value", using
 * reflection over public instance fields. The name is the class's simple name without a trailing
 * "Action". Each key is a field name with a leading "my" removed and the next letter lowercased.
 * Values are escaped so they contain no spaces. parse looks the name up in a caller-supplied class
 * list and sets fields from the keys it finds; serialize writes the same format.
 */
package com.alvero.probes.triggers;

import com.alvero.probes.triggers.actions.Action;
import com.alvero.runtime.UnexpectedValueException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

public final class Serialization {
  @Nullable
  public static <T> T parse(String description, ArrayList<Class<? extends T>> classes) {
    // Lines starting with "#" are comments and yield null; a name that matches no class in the
    // list also yields null.
    String line = description.trim();
    if (line.startsWith("#"))
      return null;

    int idx = line.indexOf(' ');
    String externalName;
    String propertiesStr;
    if (idx == -1) {
      externalName = line;
      propertiesStr = "";
    } else {
      externalName = line.substring(0, idx);
      propertiesStr = line.substring(idx + 1);
    }

    HashMap<String, String> properties = getProperties(propertiesStr);

    // The first class whose external name matches wins. It needs an accessible no-arg constructor,
    // and any instantiation failure is rethrown wrapped in RuntimeException. Fields with no
    // matching key keep their initial values.
    for (Class<? extends T> aClass : classes) {
      String shortName = getExternalNameByClassName(aClass);
      if (!shortName.equals(externalName)) continue;

      T instance;
      try {
        instance = aClass.newInstance();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      for (Field field : aClass.getFields()) {
        field.setAccessible(true);
        if ((field.getModifiers() & Modifier.STATIC) != 0) continue;
        String name = field.getName();
        String propertyName = cutIdentifierPrefix(name);

        String value = properties.get(propertyName);
        if (value != null) {
          setObjectField(instance, field, value);
        }
      }
      return instance;
    }

    return null;
  }

  /**
   * Supports String, long, int, boolean and Duration fields; any other type throws
   * UnexpectedValueException. Number parsing can throw NumberFormatException, and a boolean
   * becomes true only for "true" in any letter case.
   */
  public static void setObjectField(Object object, Field field, String value) {
    Class<?> fieldType = field.getType();
    try {
      if (fieldType.equals(String.class))
        field.set(object, value);
      else if (fieldType.equals(long.class))
        field.setLong(object, Long.parseLong(value));
      else if (fieldType.equals(int.class))
        field.setInt(object, Integer.parseInt(value));
      else if (fieldType.equals(boolean.class)) field.setBoolean(object, Boolean.valueOf(value));
      else if (fieldType.equals(Duration.class))
        field.set(object, new Duration(value));
      else
        throw new UnexpectedValueException(field);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  public static void serialize(StringBuilder result, ArrayList<?> objects, String prefix) {
    for (Object o : objects) {
      result.append(prefix).append(serialize(o)).append('\n');
    }
  }

  public static String serialize(Object object) {
    Class<?> aClass = object.getClass();
    StringBuilder result = new StringBuilder();
    result.append(getExternalNameByClassName(aClass));
    for (Field field : getFields(object)) {
      String name = field.getName();
      String propertyName = cutIdentifierPrefix(name);
      Object value;
      try {
        value = field.get(object);
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      }
      // Null fields are omitted, so parsing the result leaves them at their defaults. Durations
      // are written in their serialized form, which parse reads back through the Duration
      // constructor.
      if (value != null) {
        result.append(' ').append(propertyName).append('=');
        String asString;
        if (value instanceof Duration) {
          asString = ((Duration) value).getSerialized();
        } else {
          asString = String.valueOf(value);
        }
        result.append(quoteTriggerString(asString));
      }
    }
    return result.toString();
  }

  /**
   * Collects the public instance fields that Action.isAvailable accepts, in the order
   * Class.getFields reports them.
   */
  public static Field[] getFields(Object object) {
    Class<?> aClass = object.getClass();
    ArrayList<Field> result = new ArrayList<Field>();
    for (Field field : aClass.getFields()) {
      field.setAccessible(true);
      int modifiers = field.getModifiers();
      if ((modifiers & Modifier.STATIC) != 0) continue;
      if ((modifiers & Modifier.PUBLIC) == 0) continue;
      if (Action.isAvailable(field)) {
        result.add(field);
      }
    }
    return result.toArray(new Field[result.size()]);
  }

  /**
   * Example: com.alvero.probes.triggers.actions.RecordMethodInvocationAction becomes
   * RecordMethodInvocation; a name without the suffix is returned unchanged.
   */
  public static String getExternalNameByClassName(Class<?> aClass) {
    String className = aClass.getName();
    String shortName = className.substring(className.lastIndexOf('.') + 1);
    if (shortName.endsWith("Action")) {
      return shortName.substring(0, shortName.length() - "Action".length());
    } else {
      return shortName;
    }
  }

  private static HashMap<String, String> getProperties(String properties) {
    // Splitting on single spaces works because quoteTriggerString escapes spaces. Tokens without
    // "=" are ignored, the split happens at the first "=" so values may contain "=", and a
    // repeated key keeps its last value.
    String[] strings = properties.split(" ");
    HashMap<String, String> result = new HashMap<String, String>();
    for (String s : strings) {
      int idx = s.indexOf("=");
      if (idx != -1) {
        String key = s.substring(0, idx);
        String value = s.substring(idx + 1);
        value = unquoteTriggerString(value);
        result.put(key, value);
      }
    }
    return result;
  }

  private static final String VARIABLE_PREFIX = "my";

  /**
   * Example: myMethodPattern becomes methodPattern; names without the prefix are used as they are.
   */
  private static String cutIdentifierPrefix(String name) {
    if (!name.startsWith(VARIABLE_PREFIX)) return name;

    String noPrefix = name.substring(VARIABLE_PREFIX.length());
    return Character.toLowerCase(noPrefix.charAt(0)) + noPrefix.substring(1);
  }

  /**
   * Escapes whitespace and backslashes so the value fits into a space-separated line.
   */
  static String quoteTriggerString(String s) {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      // Example: the text a b\c becomes a\sb\\c.
      switch (ch) {
        case ' ':
          result.append("\\s");
          break;
        case '\r':
          result.append("\\r");
          break;
        case '\n':
          result.append("\\n");
          break;
        case '\t':
          result.append("\\t");
          break;
        case '\\':
          result.append("\\\\");
          break;
        default:
          result.append(ch);
          break;
      }
    }
    return result.toString();
  }

  /**
   * Reverses {@link #quoteTriggerString(String)}.
   */
  static String unquoteTriggerString(String s) {
    StringBuilder result = new StringBuilder(s.length());
    boolean escaped = false;
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      // After a backslash, s, t, n and r map back to their characters, and any other character,
      // including a second backslash, is kept literally. A trailing lone backslash is dropped.
      if (escaped) {
        if (ch == 's') result.append(' ');
        else if (ch == 't') result.append('\t');
        else if (ch == 'n') result.append('\n');
        else if (ch == 'r') result.append('\r');
        else
          result.append(ch);

        escaped = false;
      } else {
        if (ch == '\\') {
          escaped = true;
        } else {
          result.append(ch);
        }
      }
    }
    return result.toString();
  }
}
