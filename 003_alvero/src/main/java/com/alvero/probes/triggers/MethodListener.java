/*
 * Configures a Java method-invocation trigger and turns it into a probe class. Actions are kept in
 * three separate lists: method entry, normal return and uncaught exception. addAction fills these
 * lists and serializeActions writes them back, both using the "onenter:", "onreturn:" and
 * "onexception:" prefixes. generateProbeByTemplate reads the lists, the method pattern and the
 * fill flags. From them it builds macro/value pairs that rename MethodListenerProbe and pick which
 * of its handler variants to use, then gets patched bytecode from Callback. The generated class
 * name is stored and exposed by getGeneratedProbeClass.
 */
package com.alvero.probes.triggers;

import com.alvero.probes.ClassNameColumn;
import com.alvero.probes.ObjectColumn;
import com.alvero.probes.StringColumn;
import com.alvero.probes.Table;
import com.alvero.probes.triggers.actions.Action;
import com.alvero.probes.triggers.actions.RecordMethodInvocationAction;
import com.alvero.runtime.Callback;
import com.alvero.util.Strings;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

@JavaOnly
@UILabel("Method Invocation")
public final class MethodListener extends EventListener {
  /**
   * A single shared table that describes the rows recorded for method invocations; its columns are
   * declared in InvocationTable below.
   */
  public static final InvocationTable T_INVOCATION = new InvocationTable();

  /**
   * Actions run when a matched method is entered; the two lists below run on normal and on
   * exceptional exit. Callers edit these lists directly through the getters.
   */
  private final ArrayList<Action> myOnEnterActions = new ArrayList<Action>();
  private final ArrayList<Action> myOnReturnActions = new ArrayList<Action>();
  private final ArrayList<Action> myOnExceptionActions = new ArrayList<Action>();

  @UILabelMethodPattern
  @UILabel("Method pattern")
  public String myMethodPattern = "class : method ( parameters )";
  @UILabelInstanceOf
  @UILabel("Instance of class or interface (optional):")
  public String myInstanceOf = "";

  @UILabel("The object for which the method is called ('this')")
  public boolean myFillThis = true;
  @UILabel("Method parameters")
  public boolean myFillParams = true;
  @UILabel("Method return value")
  public boolean myFillReturnValue = true;

  private String myGeneratedProbeClass;

  public ArrayList<Action> getOnEnterActions() { return myOnEnterActions; }

  public ArrayList<Action> getOnReturnActions() { return myOnReturnActions; }

  public ArrayList<Action> getOnExceptionActions() { return myOnExceptionActions; }

  /**
   * The base class's single combined action list is not supported here, and onActionsCompleted
   * also throws; callers must use the three phase-specific getters.
   */
  @Override
  public ArrayList<Action> getActions() { throw new UnsupportedOperationException(); }

  @Override
  public void onActionsCompleted() { throw new UnsupportedOperationException(); }

  public String getGeneratedProbeClass() { return myGeneratedProbeClass; }

  /**
   * Returns true as soon as any action in the list asks for parameter values; an empty list gives
   * false.
   */
  private static boolean isParamsNeeded(ArrayList<Action> actions) {
    for (Action action : actions)
      if (action.paramsNeeded())
        return true;
    return false;
  }

  /**
   * Builds macro/value pairs in a flat list, with each macro at an even position and its
   * replacement right after it, and passes them to Callback.patchTemplateClass; a null result
   * throws IllegalStateException. Call this only once the action lists are final, because the
   * handler variants are chosen from them.
   */
  @NotNull
  public byte[] generateProbeByTemplate(int id) {
    String templateClassName = MethodListenerProbe.class.getName();
    String templateShortName = Strings.getLastToken(templateClassName, ".");
    // For id 7 the template's short name is replaced by MethodListenerProbe_7, and
    // myGeneratedProbeClass becomes the template's full name with that token swapped in.
    String generatedShortName = "MethodListenerProbe_" + id;

    ArrayList<String> list = new ArrayList<String>();
    list.add(templateShortName);
    list.add(generatedShortName);
    list.add("$$METHOD_PATTERN$$");
    list.add(myMethodPattern);
    list.add("$$INSTANCE_OF$$");
    list.add(myInstanceOf);

    if (!myOnEnterActions.isEmpty()) {
      String methodName;
      // The entry handler receives parameters when the user asked to fill them or any entry action
      // needs them. The VOID variants are used when there are no return or exception actions,
      // because then nothing consumes the row index that the non-void entry handler returns.
      if (myFillParams || isParamsNeeded(myOnEnterActions)) {
        methodName = myOnReturnActions.isEmpty() && myOnExceptionActions.isEmpty() ? "$$ON_ENTER_VOID$$" : "$$ON_ENTER$$";
      } else {
        methodName = myOnReturnActions.isEmpty() && myOnExceptionActions.isEmpty() ? "$$ON_ENTER_VOID_NO_PARAMS$$" : "$$ON_ENTER_NO_PARAMS$$";
      }
      list.add(methodName);
      list.add("onEnter");
    }
    if (!myOnReturnActions.isEmpty()) {
      String methodName;
      if (isParamsNeeded(myOnReturnActions)) {
        // Return handlers take parameters only when a return action needs them; myFillParams does
        // not affect this choice. Without entry actions the NO_ENTER variant is used, which has no
        // OnEnterResult argument and passes -1 as the row index.
        methodName = myOnEnterActions.isEmpty() ? "$$ON_RETURN_NO_ENTER$$" : "$$ON_RETURN$$";
      } else {
        methodName = myOnEnterActions.isEmpty() ? "$$ON_RETURN_NO_PARAMS_NO_ENTER$$" : "$$ON_RETURN_NO_PARAMS$$";
      }
      list.add(methodName);
      list.add("onReturn");
    }
    if (!myOnExceptionActions.isEmpty()) {
      String methodName;
      // Uses the same selection as for return handlers: parameters only if an exception action
      // needs them, and the NO_ENTER variant when there are no entry actions.
      if (isParamsNeeded(myOnExceptionActions)) {
        methodName = myOnEnterActions.isEmpty() ? "$$ON_UNCAUGHT_EXCEPTION_NO_ENTER$$" : "$$ON_UNCAUGHT_EXCEPTION$$";
      } else {
        methodName = myOnEnterActions.isEmpty() ? "$$ON_UNCAUGHT_EXCEPTION_NO_PARAMS_NO_ENTER$$" : "$$ON_UNCAUGHT_EXCEPTION_NO_PARAMS$$";
      }
      list.add(methodName);
      list.add("onUncaughtException");
    }
    String[] macroAndValuePairs = list.toArray(new String[list.size()]);
    myGeneratedProbeClass = Strings.replace(templateClassName, templateShortName, generatedShortName);
    byte[] bytecode = Callback.patchTemplateClass(macroAndValuePairs);
    if (bytecode == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return bytecode;
  }

  @Override
  public void serializeActions(StringBuilder result) {
    Serialization.serialize(result, getOnEnterActions(), "  onenter: ");
    Serialization.serialize(result, getOnReturnActions(), "  onreturn: ");
    Serialization.serialize(result, getOnExceptionActions(), "  onexception: ");
  }

  private static final String ON_ENTER_PREFIX = "onenter:";
  private static final String ON_RETURN_PREFIX = "onreturn:";
  private static final String ON_EXCEPTION_PREFIX = "onexception:";

  /**
   * Lines are trimmed before prefix matching, so the indented lines written by serializeActions
   * are accepted. A line with no known prefix, or whose remainder Action.parse turns into null, is
   * dropped silently.
   */
  @Override
  public void addAction(String description) {
    String s = description.trim();
    if (s.startsWith(ON_ENTER_PREFIX)) {
      Action action = Action.parse(s.substring(ON_ENTER_PREFIX.length()));
      if (action != null)
        myOnEnterActions.add(action);
    } else if (s.startsWith(ON_RETURN_PREFIX)) {
      Action action = Action.parse(s.substring(ON_RETURN_PREFIX.length()));
      if (action != null)
        myOnReturnActions.add(action);
    } else if (s.startsWith(ON_EXCEPTION_PREFIX)) {
      Action action = Action.parse(s.substring(ON_EXCEPTION_PREFIX.length()));
      if (action != null)
        myOnExceptionActions.add(action);
    }
  }

  /**
   * Only the entry list is searched, so a record action that exists only in the return or
   * exception list yields false.
   */
  public boolean hasRecordMethodInvocationActions() {
    return findRecordMethodInvocationAction(myOnEnterActions) != -1;
  }

  /**
   * Returns the index of the first RecordMethodInvocationAction, or -1 if there is none.
   */
  public static int findRecordMethodInvocationAction(ArrayList<Action> actions) {
    for (int i = 0; i < actions.size(); i++) {
      Action action = actions.get(i);
      if (action instanceof RecordMethodInvocationAction)
        return i;
    }
    return -1;
  }

  /**
   * Removes only the first record action; any further ones in the same list remain.
   */
  private void removeRecordMethodInvocationAction(ArrayList<Action> actions) {
    int idx = findRecordMethodInvocationAction(actions);
    if (idx != -1)
      actions.remove(idx);
  }

  public void removeRecordMethodInvocationActions() {
    removeRecordMethodInvocationAction(myOnEnterActions);
    removeRecordMethodInvocationAction(myOnReturnActions);
    removeRecordMethodInvocationAction(myOnExceptionActions);
  }

  /**
   * Columns of the invocation table: class, the 'this' object, method name, parameters and return
   * value.
   */
  public static final class InvocationTable extends Table {
    public final ClassNameColumn myClass = new ClassNameColumn("Class");
    public final ObjectColumn<Object> myObject = new ObjectColumn<Object>("Object");
    public final StringColumn myMethodName = new StringColumn("Method");
    public final StringColumn myParams = new StringColumn("Parameters");
    public final StringColumn myReturnValue = new StringColumn("Return Value");

    public InvocationTable() { super(MethodListener.class, "Method Invocation", MASK_FOR_LASTING_EVENTS); }
  }
}
