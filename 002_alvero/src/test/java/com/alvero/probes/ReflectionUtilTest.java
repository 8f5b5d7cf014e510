package com.alvero.probes;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The reflective calls of the probes go through the natives of 002's agent stand-in; every failure
 * reaches the caller's CallStatus instead of being thrown.
 */
public class ReflectionUtilTest {
  @BeforeClass
  public static void loadNatives() {
    // Only the natives are needed here; no agent is started.
    System.load(new File("../stubs/target/native/002/libyjpagent.so").getAbsolutePath());
  }

  public static final class Sample {
    public long myCount = 7;
    public Object myRef = "ref";

    public String name() {
      return "sample";
    }

    public String broken() {
      throw new IllegalStateException("broken on purpose");
    }
  }

  @Test
  public void failuresReachTheStatus() {
    Sample sample = new Sample();
    CallStatus ok = new CallStatus();
    assertEquals("sample", ReflectionUtil.callMethod0(Sample.class, sample, "name", ok));
    assertEquals(7, ReflectionUtil.getFieldLongValue(Sample.class, sample, "myCount", ok));
    assertEquals("ref", ReflectionUtil.getFieldValue(Sample.class, sample, "myRef", ok));
    // One status shared by three successful calls stays unfailed.
    assertFalse(ok.failed());

    CallStatus thrown = new CallStatus();
    assertNull(ReflectionUtil.callMethod0(Sample.class, sample, "broken", thrown));
    assertTrue(thrown.toString(), thrown.toString().contains("IllegalStateException: broken on purpose"));

    CallStatus missing = new CallStatus();
    // A missing long field yields 0, and the failure is recorded in the status.
    assertEquals(0, ReflectionUtil.getFieldLongValue(Sample.class, sample, "myAbsent", missing));
    assertTrue(missing.failed());
    // the failed lookup is remembered: the next call fails at once, and the first failure is kept
    CallStatus again = new CallStatus();
    ReflectionUtil.getFieldLongValue(Sample.class, sample, "myAbsent", again);
    ReflectionUtil.callMethod0(Sample.class, sample, "broken", again);
    // The status keeps its first failure, so the later broken call does not replace the message.
    assertEquals("field not found (cached)", again.toString());
    // without a status a failure is only a null result
    assertNull(ReflectionUtil.callMethod0(sample, "absent"));
  }

  /** A registry's rows are made through these natives too: a discarded failed open keeps no row. */
  @Test
  public void discardedOpenLeavesTheObjectUnmapped() {
    // The anonymous subclass reaches openOnEnterImpl and openOnExitImpl, which the test could not
    // call from outside the class.
    var registry = new ResourceRegistry(Sample.class, null, "Sample", null, null) {
      int open(Object resource, Throwable failure) {
        return openOnExitImpl(openOnEnterImpl(), "sample", resource, null, failure, FailedEventPolicy.DISCARD);
      }
    };
    Object failed = new Object();
    // 0 means no row. With DISCARD, a failed open creates no row, and get then also returns 0.
    assertEquals(0, registry.open(failed, new IOException("refused")));
    assertEquals(0, registry.get(failed));
    Object opened = new Object();
    int row = registry.open(opened, null);
    // Successful opens get a positive row, which get returns for the same object.
    assertTrue(row > 0);
    assertEquals(row, registry.get(opened));
  }
}
