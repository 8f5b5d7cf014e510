package com.alvero.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The string helpers that {@link Strings} does not hold.
 */
public final class Strings2 {
  private Strings2() {
  }

  /**
   * The part before the first separator, or the whole string when there is none.
   */
  public static @NotNull String substringBefore(@NotNull String str, @NotNull String separator) {
    final int index = str.indexOf(separator);
    return index < 0 ? str : str.substring(0, index);
  }

  /**
   * The part after the last separator, or the whole string when there is none.
   */
  public static @NotNull String substringAfterLast(@NotNull String str, @NotNull String separator) {
    final int index = str.lastIndexOf(separator);
    return index < 0 ? str : str.substring(index + separator.length());
  }

  /**
   * Trims the string; a null or blank one gives null.
   */
  public static @Nullable String normalize(@Nullable String str) {
    return str == null ? null : Strings.emptyToNull(str.trim());
  }
}
