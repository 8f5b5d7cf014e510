/*
 * Mutable holder for one object reference of any type; the reference may be null.
 */
package com.alvero.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObjectRef<T> {
  @Nullable
  private T myRef;

  public ObjectRef() {
    myRef = null;
  }

  public ObjectRef(@Nullable T ref) {
    myRef = ref;
  }

  public void setRef(@Nullable T ref) {
    myRef = ref;
  }

  @Nullable
  public T getRefNullable() {
    return myRef;
  }

  /**
   * Calls Asserts.fail when the stored reference is null, then returns the reference.
   */
  @NotNull
  public T getRefNotNull() {
    if (myRef == null) {
      Asserts.fail();
    }
    return myRef;
  }

  /**
   * An empty holder prints as "[ObjRef] null".
   */
  public String toString() {
    return "[ObjRef] " + myRef;
  }
}
