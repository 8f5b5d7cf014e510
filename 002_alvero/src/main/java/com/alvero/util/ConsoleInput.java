package com.alvero.util;

import org.jetbrains.annotations.NotNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Blocking console prompt; on end of input the process exits with status 1.
 */
public final class ConsoleInput {
  /**
   * One reader is kept for the current System.in, so what it has read ahead is there for the next
   * line.
   */
  private static InputStream ourIn;
  private static BufferedReader ourReader;

  @NotNull
  public static String readLine() {
    while (true) {
      System.out.print(">");
      String res;
      final String line;
      try {
        // Reads one whole line, however long.
        if (ourIn != System.in) {
          ourIn = System.in;
          ourReader = new BufferedReader(new InputStreamReader(System.in));
        }
        line = ourReader.readLine();
        if (line == null) System.exit(1);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      try {
        res = line.trim();
      } catch (NumberFormatException e) {
        System.out.println("Not a number. Please re-enter.");
        continue;
      }
      return res;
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
