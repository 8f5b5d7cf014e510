/*
 * Holds an ordered list of steps, each turning one object into the objects to visit next, and
 * find() walks them depth-first from a root. A field step collects the non-null values of a named
 * field from each class in the hierarchy, an array step expands an Object[] into its elements, and
 * a class-name step records a match and unwinds the whole recursion by throwing FoundSignal, which
 * find() catches. result is instance state that find() resets on each call.
 */
package com.alvero.util;

import java.lang.reflect.Field;
import java.util.ArrayList;

//
// Search for a sequence of references with specified local names
//
public final class ReferencePath {

  private interface Step {
    Object[] expand(Object o);
  }

  private final ArrayList steps;
  private Object result;

  public ReferencePath() {
    steps = new ArrayList();
  }

  public void addFieldStep(final String fieldName) {
    steps.add(new Step() {
      @Override
      public Object[] expand(Object o) {
        ArrayList list = new ArrayList();
        // Checks every class up the hierarchy, so same-named fields declared at several levels all
        // contribute; a class without the field, or any access failure, is skipped.
        for (Class clazz = o.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
          try {
            final Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            Object fieldValue = field.get(o);
            if (fieldValue != null) {
              list.add(fieldValue);
            }
          } catch (Exception x) {
            // ignore
          }
        }
        return list.toArray(new Object[list.size()]);
      }
    });
  }

  /**
   * Used only for control flow: the first match ends the whole search at once.
   */
  private static class FoundSignal extends RuntimeException {}

  public void addClassNameStep(final String className) {
    steps.add(new Step() {
      @Override
      public Object[] expand(Object o) {
        if (o.getClass().getName().equals(className)) {
          result = o;
          throw new FoundSignal();
        }
        return null;
      }
    });
  }

  public void addArrayStep() {
    steps.add(new Step() {
      @Override
      public Object[] expand(Object o) {
        // Primitive arrays are not Object[], so they end this branch.
        if (!(o instanceof Object[])) {
          return null;
        }
        return (Object[])o;
      }
    });
  }

  /**
   * Returns the first match in depth-first order, or null when none is found.
   */
  public Object find(Object o) {
    result = null;
    try {
      walk(0, o);
    } catch (FoundSignal ignore) {
    }
    return result;
  }

  private void walk(int stepIndex, Object root) {
    // Null values, such as null array elements, end their branch quietly.
    if (root == null) {
      return;
    }

    // A non-null root with no steps added makes this get throw IndexOutOfBoundsException.
    final Step step = (Step)steps.get(stepIndex);
    final Object[] expandedReferences = step.expand(root);
    if (expandedReferences == null) {
      return;
    }
    // Expansions from the last step are not walked.
    if (stepIndex == steps.size() - 1) {
      // last step performed, nothing more to search
      return;
    }
    for (Object expandedReference : expandedReferences) {
      walk(stepIndex + 1, expandedReference);
    }
  }

}
