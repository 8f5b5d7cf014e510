/*
 * Mutable holder for one object, used as an out-parameter; it starts null, and requireValue fails
 * through Asserts.fail while it is still null.
 */
package com.alvero.util;

public class ObjectRef {
  private Object value = null;

  public ObjectRef() {
  }

  public ObjectRef(Object value) {
    this.value = value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }


  public Object requireValue() {
    if (value == null) {
      Asserts.fail();
    }
    return value;
  }

  @Override
  public String toString() {
    return "ObjRef{" + value + '}';
  }
}
