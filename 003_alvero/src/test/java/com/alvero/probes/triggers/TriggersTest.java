/*
 * Unit tests of the trigger model with no agent involved. They cover parsing and serialising
 * listener text, Duration parsing, macro expansion into a writer, and the timing and threshold
 * rules of the timer, heap and CPU listeners. The listener rules are driven by passing explicit
 * times in milliseconds and usage values straight to shouldTrigger and isEventFinished.
 */
package com.alvero.probes.triggers;

import com.alvero.probes.triggers.actions.ForceGCAction;
import com.alvero.probes.triggers.actions.PrintMessageAction;
import com.alvero.probes.triggers.macros.BufferedWriter;
import com.alvero.probes.triggers.macros.MacroProcessor;

import java.util.ArrayList;

import org.junit.Test;

import static org.junit.Assert.*;

public class TriggersTest {
  @Test
  public void triggerTextRoundTrip() {
    // A comment line and a blank line between actions are accepted. In values, \s stands for a
    // space, as the parsed message "Used heap: …" shows.
    String text = "# print the used heap every 10 seconds, twice\n"
        + "TimerListener delay=10s maxTriggerCount=2\n"
        + "  PrintMessage message=Used\\sheap:\\s${USED_HEAP} output=stderr\n"
        + "\n"
        + "  ForceGC\n";
    EventListener[] listeners = EventListener.parseListeners(text);
    assertEquals(1, listeners.length);
    TimerListener timer = (TimerListener) listeners[0];
    // "10s" parses to 10000 ms.
    assertEquals(10000, timer.myDelay.getMilliseconds());
    assertEquals(2, timer.myMaxTriggerCount);
    assertEquals(2, timer.getActions().size());
    PrintMessageAction print = (PrintMessageAction) timer.getActions().get(0);
    assertEquals("Used heap: ${USED_HEAP}", print.myMessage);
    assertEquals("stderr", print.myOutput);
    assertTrue(timer.getActions().get(1) instanceof ForceGCAction);

    String serialized = EventListener.serializeListeners(listeners);
    // Serialising, parsing and serialising again must give the same text. The hand-written input
    // with its comment is not compared.
    assertEquals(serialized, EventListener.serializeListeners(EventListener.parseListeners(serialized)));

    assertParseError("TimerListener\n  NoSuchAction\n", "NoSuchAction");
    assertParseError("TimerListener delay=soon\n", "soon");
    assertParseError("NoSuchListener\n", "NoSuchListener");
  }

  /**
   * Each bad text must throw a RuntimeException whose message names the offending token.
   */
  private static void assertParseError(String text, String expectedInMessage) {
    try {
      EventListener.parseListeners(text);
      fail(text);
    } catch (RuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(expectedInMessage));
    }
  }

  @Test
  public void durationParsing() {
    // A bare number is taken as seconds: "30" gives 30000 ms, and "-1" gives -1000, so negative
    // values are accepted.
    assertEquals(30000, new Duration("30").getMilliseconds());
    assertEquals(250, new Duration("250ms").getMilliseconds());
    assertEquals(5 * 60000, new Duration("5m").getMilliseconds());
    assertEquals(-1000, new Duration("-1").getMilliseconds());
    // An hour written with getSerialized must parse back to the same milliseconds.
    Duration hour = new Duration(1, Duration.Unit.HOURS);
    assertEquals(hour.getMilliseconds(), new Duration(hour.getSerialized()).getMilliseconds());
    try {
      // Any text the parser cannot read, such as this one with an unknown unit, fails with
      // NumberFormatException.
      new Duration("1 day");
      fail();
    } catch (NumberFormatException expected) {
    }
  }

  @Test
  public void macroExpandsIntoWriter() {
    final ArrayList<String> messages = new ArrayList<String>();
    BufferedWriter writer = new BufferedWriter() {
      public void writeEntireMessage(String message) {
        messages.add(message);
      }
    };
    // A static field that the USED_HEAP macro reads at expansion time, written out as a plain
    // number. An unknown macro is left as written.
    TelemetryValues.ourHeapMemoryUsed = 3145728;
    // All context arguments are null, since the macros used here need none of them.
    new MacroProcessor("heap ${USED_HEAP}, ${NO_SUCH_MACRO}").expandMacros(writer, null, null, null, null, null, null, null, null);
    TelemetryValues.ourHeapMemoryUsed = 1024;
    new MacroProcessor("heap ${USED_HEAP}").expandMacros(writer, null, null, null, null, null, null, null, null);
    assertEquals("[heap 3145728, ${NO_SUCH_MACRO}, heap 1024]", messages.toString());
    // without an option the date-time macro writes the date and time
    new MacroProcessor("at ${DATE_TIME}").expandMacros(writer, null, null, null, null, null, null, null, null);
    // Index 2 is the third message written, the DATE_TIME expansion.
    assertTrue(messages.get(2), messages.get(2).matches("at \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
  }

  @Test
  public void listenerRules() {
    TimerListener timer = new TimerListener();
    // The assertions show the delay counting from the first call. 5000 + 10000 gives 15000, so
    // 14999 does not fire.
    timer.myDelay = new Duration(10);
    assertFalse(timer.shouldTrigger(5000));
    assertFalse(timer.shouldTrigger(14999));
    assertTrue(timer.shouldTrigger(15000));

    HeapMemoryUsageListener heap = new HeapMemoryUsageListener();
    // With an 80% threshold and a 2 s minimum, usage is above threshold at 1000 and 2000, then
    // drops at 3000, restarting the clock. It is above again from 4000, so it fires at 6000, when
    // 6000 − 4000 = 2000.
    heap.myUsageThresholdPercent = 80;
    heap.myMinimumTimeToActivate = new Duration(2);
    heap.myMaxTriggerCount = 1;
    assertFalse(heap.shouldTrigger(1000, 90, 100));
    assertFalse(heap.shouldTrigger(2000, 90, 100));
    assertFalse(heap.shouldTrigger(3000, 50, 100));
    assertFalse(heap.shouldTrigger(4000, 90, 100));
    assertFalse(heap.shouldTrigger(5000, 90, 100));
    assertTrue(heap.shouldTrigger(6000, 85, 100));
    // The event ends only once usage falls below the threshold: 85 of 100 still counts as high, 79
    // of 100 does not.
    assertFalse(heap.isEventFinished(85, 100));
    assertTrue(heap.isEventFinished(79, 100));
    // After one completed run, the maximum count of 1 is reached, and even 99% no longer fires.
    heap.onActionsCompleted();
    assertTrue(heap.isTriggerCountExceeded());
    assertFalse(heap.shouldTrigger(7000, 99, 100));
    assertFalse(heap.shouldTrigger(8000, 99, 100));

    CPUUsageListener cpu = new CPUUsageListener();
    cpu.myUsageThresholdPercent = 50;
    assertFalse(cpu.shouldTrigger(1000, 0, 2));
    assertFalse(cpu.shouldTrigger(2000, 800, 2));
    assertTrue(cpu.shouldTrigger(3000, 2300, 2));
    // No maximum count was set, so firing once does not exceed it.
    assertFalse(cpu.isTriggerCountExceeded());
    assertTrue(cpu.isEventFinished(4000, 2400, 2));
  }
}
