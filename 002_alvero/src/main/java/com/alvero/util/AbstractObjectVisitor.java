/*
 * Forwards every object passed to a() on to handle() and always returns true.
 */
package com.alvero.util;

import a.a.a4;

public abstract class AbstractObjectVisitor implements a4 {
  @Override
  public boolean a(Object o) {
    handle(o);
    return true;
  }

  protected abstract void handle(Object o);
}
