package com.alvero.probes;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;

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
    System.load(new File("../stubs/target/native/002/libyjpagent.so").getAbsolutePath());
  }

  public static final class Sample {
    public long myCount = 7;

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
    assertFalse(ok.failed());

    CallStatus thrown = new CallStatus();
    assertNull(ReflectionUtil.callMethod0(Sample.class, sample, "broken", thrown));
    assertTrue(thrown.toString(), thrown.toString().contains("IllegalStateException: broken on purpose"));

    CallStatus missing = new CallStatus();
    assertEquals(0, ReflectionUtil.getFieldLongValue(Sample.class, sample, "myAbsent", missing));
    assertTrue(missing.failed());
    // the failed lookup is remembered: the next call fails at once, and the first failure is kept
    CallStatus again = new CallStatus();
    ReflectionUtil.getFieldLongValue(Sample.class, sample, "myAbsent", again);
    ReflectionUtil.callMethod0(Sample.class, sample, "broken", again);
    assertEquals("field not found (cached)", again.toString());
    // without a status a failure is only a null result
    assertNull(ReflectionUtil.callMethod0(sample, "absent"));
  }
}
