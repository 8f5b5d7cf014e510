package com.alvero.util;

import org.jetbrains.annotations.Nullable;

/**
 * The string helpers that {@link Strings} does not hold.
 */
public final class Strings2 {
  private Strings2() {
  }

  /**
   * Trims the string; a null or blank one gives null.
   */
  public static @Nullable String normalize(@Nullable String str) {
    return str == null ? null : Strings.emptyToNull(str.trim());
  }
}
