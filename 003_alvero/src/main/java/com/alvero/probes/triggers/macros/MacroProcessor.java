/*
 * Splits a message template into literal text and ${NAME options} tokens once, at construction;
 * parseMacro turns each token into the registered Macro whose static NAME matches, or keeps it as
 * text. expandMacros then writes the parts in order against each intercepted call, so macro
 * instances are built once and reused.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.probes.triggers.actions.Action;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Parse message template and substitute macros.
 */

public final class MacroProcessor {

    /**
     * Holds only Strings and Macro instances, in template order; expandMacros relies on this when
     * it casts non-macro parts to String.
     */
    private final ArrayList<Object> myParts = new ArrayList<Object>();

    public MacroProcessor(String message) {
        StringBuilder text = new StringBuilder();
        boolean insideMacro = false;
        for (int i = 0, l = message.length(); i < l; i++) {
            char ch = message.charAt(i);
            // A token opens only at a '{' right after '$'; the i > 0 check keeps charAt from
            // reading before the start.
            if (ch == '{' && i > 0 && message.charAt(i - 1) == '$') {
                // start macro mode
                text.setLength(text.length() - 1);
                // Flushes the literal text before the token, '$' removed; this is an empty string
                // when the token opens the message or directly follows another.
                myParts.add(text.toString());
                text.setLength(0);
                // The '{' is appended below, so token text always starts with "${". If a token was
                // still open, as in "${A ${B}", its partial "${A " was just flushed as literal.
                text.append('$');
                insideMacro = true;
            }
            text.append(ch);
            // A '}' outside a token is plain text. Example: "Time: ${CPU_TIME}!" yields "Time: ",
            // a CPUTimeMacro, and "!".
            if (ch == '}' && insideMacro) {
                // end macro mode
                insideMacro = false;
                String macro = text.toString();
                Object macroObject = parseMacro(macro);
                myParts.add(macroObject);
                text.setLength(0);
            }
        }

        // Keeps trailing text, including an unclosed token such as "${CPU_TIME", which stays
        // literal.
        if (text.length() > 0) {
            myParts.add(text.toString());
        }
    }

    /* Never throws; returns "<unknown>" if the object's toString() fails. */

    public static String toStringSafe(Object object) {
        try {
            // String.valueOf turns null into "null", so only a throwing toString reaches the
            // catch.
            return String.valueOf(object);
        } catch (Throwable t) {
            return "<unknown>";
        }
    }

    private static Object parseMacro(String macro) {
        if (!macro.startsWith("${") || !macro.endsWith("}")) {
            return macro;
        }

        // The name runs to the first space and the trimmed rest becomes the option: "${USED_HEAP
        // MB}" gives USED_HEAP and "MB", "${CPU_TIME}" gives CPU_TIME and "".
        int firstSpaceIndex = macro.indexOf(' ');
        String macroName;
        String macroParameters;
        if (firstSpaceIndex == -1) {
            macroName = macro.substring(2, macro.length() - 1);
            macroParameters = "";
        } else {
            macroName = macro.substring(2, firstSpaceIndex);
            macroParameters = macro.substring(firstSpaceIndex + 1, macro.length() - 1).trim();
        }

        // The first ALL_CLASSES entry whose NAME matches wins, so list order decides between
        // classes sharing a name.
        for (Class<? extends Macro> clazz : ALL_CLASSES) {
            String name;
            try {
                // NAME is static and may be package-private, hence reflective access with a null
                // receiver; a listed class without it makes construction fail.
                Field nameField = clazz.getDeclaredField("NAME");
                nameField.setAccessible(true);
                name = (String) nameField.get(null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            if (macroName.equals(name)) {
                try {
                    // A String constructor receives the option; if lookup or construction fails,
                    // the no-argument constructor is tried instead.
                    Constructor<? extends Macro> constructor = clazz.getDeclaredConstructor(String.class);
                    constructor.setAccessible(true);
                    return constructor.newInstance(macroParameters);
                } catch (Exception e1) {
                    try {
                        Constructor<? extends Macro> constructor = clazz.getDeclaredConstructor();
                        constructor.setAccessible(true);
                        return constructor.newInstance();
                    } catch (Exception e2) {
                        // Reports the first failure, so a DateTimeMacro rejecting its pattern
                        // surfaces that error, not its missing no-argument constructor.
                        throw new RuntimeException(e1);
                    }
                }
            }
        }

        // Unknown names stay as the raw token string, e.g. "${FOO}".
        return macro; // unknown macro
    }

    /**
     * Write message, substituting macros. Object executing the method and the parameters are provided to
     * substitute corresponding ${...} tokens.
     */
    public final void expandMacros(Writer out,
                                   Object thiz,
                                   Class clazz,
                                   String methodName,
                                   String methodSignature,
                                   String parameterTypes,
                                   Object[] params,
                                   Object returnValue,
                                   Throwable thrownException) {
        for (Object part : myParts) {
            if (part instanceof Macro) {
                Macro macro = (Macro) part;
                macro.expand(out,
                        thiz,
                        clazz,
                        methodName,
                        methodSignature,
                        parameterTypes,
                        params,
                        returnValue,
                        thrownException
                );
            } else {
                out.write((String) part);
            }
        }
        // Called once per expansion, even for an empty template with no parts.
        out.endMessage();
    }

    public static boolean paramsNeeded(String message) {
        // Plain substring test on the raw template, so literal text containing PARAMS also returns
        // true.
        return message.contains("PARAMS");
    }

    public static boolean isSimpleType(Class clazz) {
        // Exact class lookup: boxed wrappers and String qualify; primitive classes such as
        // int.class do not.
        return SIMPLE_TYPES.contains(clazz);
    }


    private static final HashSet<Class<?>> SIMPLE_TYPES = new HashSet<Class<?>>();
    static {
        SIMPLE_TYPES.add(Boolean.class);
        SIMPLE_TYPES.add(Character.class);
        SIMPLE_TYPES.add(Byte.class);
        SIMPLE_TYPES.add(Short.class);
        SIMPLE_TYPES.add(Integer.class);
        SIMPLE_TYPES.add(Long.class);
        SIMPLE_TYPES.add(Float.class);
        SIMPLE_TYPES.add(Double.class);
        SIMPLE_TYPES.add(String.class);
    }

    /**
     * Each class goes through Action.addIfAvailable; only listed classes can be matched, and
     * AllocatedHeapMacro precedes CLRAllocatedHeapMacro for ALLOCATED_HEAP.
     */
    public static final ArrayList<Class<? extends Macro>> ALL_CLASSES = new ArrayList<Class<? extends Macro>>();
    static {
        Action.addIfAvailable(ALL_CLASSES, AllocatedHeapMacro.class);
        Action.addIfAvailable(ALL_CLASSES, AllocatedNonHeapMacro.class);
        Action.addIfAvailable(ALL_CLASSES, ClassMacro.class);
        Action.addIfAvailable(ALL_CLASSES, CLRAllocatedHeapMacro.class);
        Action.addIfAvailable(ALL_CLASSES, CLRUsedHeapByGenerationMacro.class);
        Action.addIfAvailable(ALL_CLASSES, CLRUsedHeapMacro.class);
        Action.addIfAvailable(ALL_CLASSES, CPUTimeMacro.class);
        Action.addIfAvailable(ALL_CLASSES, CPUUsageMacro.class);
        Action.addIfAvailable(ALL_CLASSES, CurrentThreadDumpMacro.class);
        Action.addIfAvailable(ALL_CLASSES, CurrentThreadNameMacro.class);
        Action.addIfAvailable(ALL_CLASSES, DaemonThreadCountMacro.class);
        Action.addIfAvailable(ALL_CLASSES, DateTimeMacro.class);
        Action.addIfAvailable(ALL_CLASSES, GCTimeMacro.class);
        Action.addIfAvailable(ALL_CLASSES, LoadedClassCountMacro.class);
        Action.addIfAvailable(ALL_CLASSES, MethodNameMacro.class);
        Action.addIfAvailable(ALL_CLASSES, MethodSignatureMacro.class);
        Action.addIfAvailable(ALL_CLASSES, ParameterTypesMacro.class);
        Action.addIfAvailable(ALL_CLASSES, ParamsMacro.class);
        Action.addIfAvailable(ALL_CLASSES, ProcessMemoryMacro.class);
        Action.addIfAvailable(ALL_CLASSES, ReturnValueMacro.class);
        Action.addIfAvailable(ALL_CLASSES, ThisMacro.class);
        Action.addIfAvailable(ALL_CLASSES, ThreadCountMacro.class);
        Action.addIfAvailable(ALL_CLASSES, ThreadDumpMacro.class);
        Action.addIfAvailable(ALL_CLASSES, ThrownExceptionMacro.class);
        Action.addIfAvailable(ALL_CLASSES, UptimeMacro.class);
        Action.addIfAvailable(ALL_CLASSES, UsedHeapByPoolMacro.class);
        Action.addIfAvailable(ALL_CLASSES, UsedHeapMacro.class);
        Action.addIfAvailable(ALL_CLASSES, UsedNonHeapByPoolMacro.class);
        Action.addIfAvailable(ALL_CLASSES, UsedNonHeapMacro.class);
    }


}
