package com.alvero.util;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Blocking console prompt; on end of input the process exits with status 1.
 */
public final class ConsoleInput {
  @NotNull
  public static String readLine() {
    while (true) {
      System.out.print(">");
      String res;
      final char[] buf = new char[1024];
      final int len;
      try {
        // Reads at most 1024 chars in one call, so a longer line is split across reads.
        len = new InputStreamReader(System.in).read(buf, 0, buf.length);
        if (len < 0) System.exit(1);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      try {
        res = new String(buf, 0, len).trim();
      } catch (NumberFormatException e) {
        System.out.println("Not a number. Please re-enter.");
        continue;
      }
      if (res != null) {
        return res;
      } else {
        throw new IllegalStateException("Method must not return null");
      }
    }
  }

  /**
   * Repeats the prompt until the line parses as an int.
   */
  public static int readInt() {
    while (true) {
      final String line = readLine();
      try {
        return Integer.parseInt(line);
      } catch (NumberFormatException e) {
        System.out.println("Not a number. Please re-enter.");
      }
    }
  }
}
