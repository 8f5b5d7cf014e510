/*
 * Caches the names of each class and all its supertypes, so instance-of checks by type name need
 * no Class object for the target type. addClass must be called for a type before isInstanceOf,
 * which throws for unknown types. Example: for B extends A implements I, B's list is
 * [java.lang.Object, A, I, B].
 */
package com.alvero.runtime;

import java.util.ArrayList;
import java.util.HashMap;

public final class ClassTree {
  private final HashMap<Class, ArrayList<String>> myClass2Names = new HashMap<Class, ArrayList<String>>();

  public ClassTree() { }

  public void addClass(final Class type) {
    if (type == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");

    // Returning early for known types also avoids repeated walks over shared supertypes and
    // interfaces.
    if (myClass2Names.containsKey(type)) {
      return;
    }
    final ArrayList<String> list = new ArrayList<String>();
    final Class superClass = type.getSuperclass();
    if (superClass != null) {
      addClass(superClass);
      // get cannot return null here, because the recursive addClass has just stored the
      // superclass.
      for (final String name : myClass2Names.get(superClass)) {
        addImpl(list, name);
      }
    }
    final Class[] interfaces = type.getInterfaces();
    for (final Class anInterface : interfaces) {
      addClass(anInterface);
      for (final String name : myClass2Names.get(anInterface)) {
        addImpl(list, name);
      }
    }
    addImpl(list, type.getName());
    myClass2Names.put(type, list);
  }

  private static void addImpl(final ArrayList<String> list, final String name) {
    if (list == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");

    // The linear contains check keeps each name once when an interface is reachable along several
    // paths.
    if (!list.contains(name)) {
      list.add(name);
    }
  }

  public boolean isInstanceOf(final Class type, final String nameOfInterestingType) {
    if (type == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");

    final ArrayList<String> list = myClass2Names.get(type);
    if (list == null) {
      throw new IllegalArgumentException("class " + type.getName() + " not found in the map, checking against "
          + nameOfInterestingType);
    }
    return list.contains(nameOfInterestingType);
  }
}
