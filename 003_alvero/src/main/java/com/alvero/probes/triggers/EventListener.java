package com.alvero.probes.triggers;

import com.alvero.probes.triggers.actions.Action;

import java.util.ArrayList;

/**
 * Base of all triggers: an event to listen for and the actions to run when it happens.
 * <p/>
 * Trigger text holds a listener line, for example "TimerListener delay=10s", followed by the lines of
 * its actions, for example "  PrintMessage message=Hello". Lines starting with '#' and blank lines
 * are skipped.
 */
public abstract class EventListener {
  /**
   * The listener types trigger text may name.
   */
  public static final ArrayList<Class<? extends EventListener>> ALL_CLASSES = new ArrayList<Class<? extends EventListener>>();

  static {
    // Only the types added here are recognised in trigger text, and in this order.
    Action.addIfAvailable(ALL_CLASSES, MethodListener.class);
    Action.addIfAvailable(ALL_CLASSES, TimerListener.class);
    Action.addIfAvailable(ALL_CLASSES, CPUUsageListener.class);
    Action.addIfAvailable(ALL_CLASSES, HeapMemoryUsageListener.class);
    Action.addIfAvailable(ALL_CLASSES, NonHeapMemoryUsageListener.class);
    Action.addIfAvailable(ALL_CLASSES, ProcessMemoryUsageListener.class);
    Action.addIfAvailable(ALL_CLASSES, JVMStartListener.class);
    Action.addIfAvailable(ALL_CLASSES, JVMExitListener.class);
  }

  /**
   * 0 disables the trigger entirely, because the count starts at 0 and 0 >= 0 already holds.
   */
  @UILabel("Maximum number of triggers (-1 for unlimited)")
  public int myMaxTriggerCount = -1;

  /**
   * Counts completed firings for the life of this object; the subclasses' resets leave it
   * untouched.
   */
  private int myTriggerCount;

  private final ArrayList<Action> myActions = new ArrayList<Action>();

  public ArrayList<Action> getActions() {
    return myActions;
  }

  /**
   * Called after the actions of one firing have all run; counts the firing.
   */
  public void onActionsCompleted() {
    myTriggerCount++;
  }

  /**
   * Example: a maximum of 2 stops after the second completed firing; -1 or any negative value
   * never stops.
   */
  public boolean isTriggerCountExceeded() {
    return myMaxTriggerCount >= 0 && myTriggerCount >= myMaxTriggerCount;
  }

  public void serializeActions(StringBuilder result) {
    Serialization.serialize(result, getActions(), "  ");
  }

  /**
   * Parses one action line and appends the action. An unknown action throws.
   */
  public void addAction(String description) {
    Action action = Action.parse(description);
    if (action == null) {
      throw new RuntimeException("Unknown action: " + description.trim());
    }
    myActions.add(action);
  }

  public static String serializeListeners(EventListener[] listeners) {
    if (listeners == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    StringBuilder result = new StringBuilder();
    for (EventListener listener : listeners) {
      result.append(Serialization.serialize(listener)).append('\n');
      // Each listener's actions follow it, indented, which parseListeners reads back as actions of
      // the listener above them.
      listener.serializeActions(result);
    }
    return result.toString();
  }

  /**
   * A line that names a listener type starts a new listener; any other line is an action of the
   * listener above it. An unknown name or a bad value throws a RuntimeException whose message
   * tells the error.
   */
  public static EventListener[] parseListeners(String text) {
    if (text == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    ArrayList<EventListener> result = new ArrayList<EventListener>();
    // Splitting on '\n' alone leaves the '\r' of CRLF line ends, and the trim below removes it.
    for (String line : text.split("\n")) {
      String s = line.trim();
      if (s.isEmpty() || s.startsWith("#")) continue;
      try {
        // Each line is tried as a listener first, so an action line that also parses as a listener
        // starts a new trigger.
        EventListener listener = Serialization.parse(s, ALL_CLASSES);
        if (listener != null) {
          result.add(listener);
        } else if (result.isEmpty()) {
          // An action line before any listener has nothing to attach to.
          throw new RuntimeException("Unknown trigger: " + s);
        } else {
          result.get(result.size() - 1).addAction(s);
        }
      } catch (NumberFormatException e) {
        // Only NumberFormatException is rewrapped; other RuntimeExceptions, such as an unknown
        // action, pass through with their own message.
        throw new RuntimeException("Invalid value in trigger line '" + s + "': " + e.getMessage(), e);
      }
    }
    return result.toArray(new EventListener[result.size()]);
  }
}
