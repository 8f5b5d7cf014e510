package com.alvero.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ArrayUtil {
  public static final String[] EMPTY_STRING_ARRAY = new String[0];

  private ArrayUtil() {
  }

  public static @NotNull <T> T[] ensureNotNull(@Nullable T[] array, @NotNull T[] defaultValue) {
    return array != null ? array : defaultValue;
  }
}
