package com.alvero.probes.triggers.actions;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ActionTest {
  /**
   * 002's registry with the older part's action classes: the Java-only actions parse in a Java
   * agent, properties set their fields, an unknown name gives nothing.
   */
  @Test
  public void actionsParseInAJavaAgent() {
    assertTrue(Action.parse("StartCPUCallCounting") instanceof StartCPUCallCountingAction);
    assertTrue(Action.parse("AdvanceGeneration") instanceof AdvanceGenerationAction);
    StartAllocationRecordingAction recording = (StartAllocationRecordingAction) Action.parse("StartAllocationRecording recordEach=5");
    assertEquals(5, recording.myRecordEach);
    // 4096 is the size limit kept when only recordEach is given.
    assertEquals(4096, recording.mySizeLimit);
    assertNull(Action.parse("NoSuchAction"));
  }

  /** A message to a file that cannot be opened (here a directory) is lost; nothing is thrown. */
  @Test
  public void printToAFileThatCannotBeOpened() {
    // Only this test needs the natives, so they are loaded here.
    System.load(new File("../stubs/target/native/002/libyjpagent.so").getAbsolutePath());
    PrintMessageAction action = new PrintMessageAction("hello");
    // "target" is the build directory, which cannot be opened as a file.
    action.myOutput = new File("target").getAbsolutePath();
    // All arguments are null; the test passes as long as nothing is thrown.
    action.actionPerformed(null, null, null, null, null, null, null, null);
  }
}
