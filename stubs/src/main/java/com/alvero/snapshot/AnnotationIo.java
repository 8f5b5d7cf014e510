package com.alvero.snapshot;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the snapshot annotation reader and writer of the heap-snapshot reader, which is
 * not available. Only the members api/AnnotationsImpl calls.
 */
public final class AnnotationIo {
  private AnnotationIo() {
  }

  public static String read(File snapshot) {
    throw new UnsupportedOperationException("The snapshot reader is not available");
  }

  public static void write(File snapshot, String annotation) throws IOException {
    throw new UnsupportedOperationException("The snapshot reader is not available");
  }
}
