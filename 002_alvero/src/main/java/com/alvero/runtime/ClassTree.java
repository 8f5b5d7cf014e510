/*
 * Memoizes, per class, the names of the class and of every superclass and interface it inherits,
 * so isInstanceOf can test a type by name with a list lookup. addClass must be called for a class
 * before that class is queried, or isInstanceOf throws.
 */
package com.alvero.runtime;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class ClassTree {
  private final HashMap myClass2Names = new HashMap();

  /**
   * Ancestors are registered first so their lists can be copied: superclass names, then interface
   * names, then the class's own name, with duplicates dropped. An interface has no superclass, so
   * it lists only its superinterfaces and itself.
   */
  public void addClass(@NotNull final Class clazz) {
    if (myClass2Names.containsKey(clazz)) {
      return;
    }

    final ArrayList result = new ArrayList();

    final Class superclass = clazz.getSuperclass();
    if (superclass != null) {
      addClass(superclass);

      final ArrayList superClassNames = (ArrayList) myClass2Names.get(superclass);
      for (Iterator it = superClassNames.iterator(); it.hasNext();) {
        addImpl(result, (String) it.next());
      }
    }

    final Class[] interfaces = clazz.getInterfaces();
    for(int j = 0; j < interfaces.length; j++) {
      final Class anInterface = interfaces[j];
      addClass(anInterface);

      final ArrayList names = (ArrayList) myClass2Names.get(anInterface);
      for (Iterator it = names.iterator(); it.hasNext();) {
        addImpl(result, (String) it.next());
      }
    }

    addImpl(result, clazz.getName());
    
    myClass2Names.put(clazz, result);
  }
  
  private static void addImpl(@NotNull ArrayList where, String what) {
    if (!where.contains(what)) {
      where.add(what);
    }
  }

  public boolean isInstanceOf(@NotNull Class aClass, String name) {
    final ArrayList names = (ArrayList) myClass2Names.get(aClass);
    if (names == null) {
      throw new IllegalArgumentException("class " + aClass.getName() + " not found in the map, checking against " + name);
    }
    return names.contains(name);
  }
}
