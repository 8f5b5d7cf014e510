package com.alvero.integration;

import com.alvero.util.Asserts;
import com.alvero.util.TextUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * A class containing the list of profiler start-up parameters.
 */
public final class AgentOptions {
    public static final String disableStackTelemetry = "disablestacktelemetry";
    public static final String disableExceptionTelemetry = "disableexceptiontelemetry";
    public static final String probeDisableAll = "probe_disable=*";
    public static final String disableAll = "disableall";
    public static final String delay = "delay=10000";
    public static final String sampling = "sampling";
    public static final String tracing = "tracing";
    /**
     * Option to disable CPU tracing
     */
    public static final String disableTracing = "disabletracing";
    /**
     * Option to disable memory allocation recording
     */
    public static final String disableAlloc = "disablealloc";
    public static final String recursive = "recursive";
    public static final String allocEach = "alloceach=";
    public static final String allocSizeLimit = "allocsizelimit=";

    public static final String empty = "";

    /**
     * Holds trimmed option strings in insertion order; addOption skips exact duplicates, so each
     * string is normally stored once.
     */
    private final ArrayList _options;

    /**
     * Creates a set of startup options, initialized to be empty. <p>
     */
    public AgentOptions() {
        _options = new ArrayList();
    }

    /**
     * Initializes the set of agent options corresponding to those stored in the specified string.
     * @param options the string to get options from; this string should be compatible with
     *                the results of method <code>toOptionString()</code>.
     * @throws IllegalArgumentException if the argument is null.
     * @see #toOptionString()
     */
    public AgentOptions(String options) {
        if (options == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        _options = new ArrayList();
        addOptions(options);
    }

    /**
     * Trims before the duplicate check, so " sampling" and "sampling" count as the same option. A
     * blank string is stored as an empty entry.
     */
    public void addOption(String option) {
        if (option == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        String opt = option.trim();
        if (!_options.contains(opt)) {
            _options.add(opt);
        }
    }

    /**
     * Adds the specified option to the list if there is no option with the same name yet. Otherwise has no effect.
     * <p>
     * Does not accept options not containing '=' character!
     * @param option options to add.
     * @throws IllegalArgumentException if the argument is null.
     */
    public void putOption(String option) {
        if (option == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Matching is by the name up to and including the first '='. The value already stored
        // wins: "sessionname=A" stays when "sessionname=B" is put. Remove the old option first to
        // replace it.
        int eqPos = option.indexOf("=");
        if (eqPos == -1) {
            Asserts.fail();
        }
        String optionWithEq = option.substring(0, eqPos + 1);
        if (findOption(optionWithEq) != null) {
            return;
        }
        addOption(option);
    }

    public void removeOption(String option) {
        // Exact, untrimmed comparison; the loop removes every copy, not just the first.
        while (_options.contains(option)) {
            _options.remove(option);
        }
    }

    /**
     * Removes all the options with the specified prefix.
     */
    public void removeOptionsWithPrefix(String prefix) {
        // Matches are collected first and removed afterwards, because removing during the
        // iteration would break the iterator.
        ArrayList toRemove = new ArrayList();
        for (Iterator it = _options.iterator(); it.hasNext();) {
            String option = (String) it.next();
            if (option.startsWith(prefix)) {
                toRemove.add(option);
            }
        }
        for (Iterator it = toRemove.iterator(); it.hasNext();) {
            String option = (String) it.next();
            _options.remove(option);
        }
    }

    /**
     * Destroys the current set of options and replaces it with options initialized from the associated string. <p>
     * @param options the string to get options from; this string may be either the result of <code>toOptionString()</code>,
     *                or a comma-delimited list of options.
     * @see #addOptions(String)
     * @see #toOptionString()
     */
    public void setOptions(String options) {
        // The list is cleared before parsing. A null string then fails inside StringTokenizer with
        // the list already empty.
        _options.clear();
        addOptions(options);
    }

    /**
     * Adds options to the current set, taken from the specified string. <p>
     * The string may be either the result of <code>toOptionString()</code>,
     * or a comma-delimited list of options.
     * @param options the string to get options from.
     * @see #setOptions(String)
     * @see #toOptionString()
     */
    public void addOptions(String options) {
        // StringTokenizer skips empty tokens, so "a,,b," yields only "a" and "b". This also means
        // option values cannot contain commas.
        StringTokenizer st = new StringTokenizer(options, ",");
        while (st.hasMoreTokens()) {
            String option = st.nextToken();
            addOption(option);
        }
    }

    /**
     * @return a string suitable as the "options" part of the OS-specific agent start-up string.
     */
    public String toOptionString() {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = _options.iterator(); it.hasNext();) {
            String option = (String) it.next();
            TextUtil.appendSeparated(sb, option, ',');
        }
        return sb.toString();
    }

    /**
     * Returns "_" in place of an empty string when no options are set.
     */
    public String toNonEmptyOptionString() {
        String optionString = toOptionString();
        if (optionString.isEmpty()) {
            optionString = "_";
        }
        return optionString;
    }

    /**
     * @param option the name of the option to check.
     * @return true if an option with the specified name is present.
     * @throws IllegalArgumentException if the argument is null.
     */
    public boolean hasOption(String option) {
        if (option == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // An exact match is checked first. For a "name=value" query, any stored option with the
        // same name matches whatever its value: hasOption("delay=10000") is true when "delay=5" is
        // stored.
        if (_options.contains(option))
            return true;
        // "probe_disable=*" only counts as an exact match; "probe_disable=foo" does not satisfy
        // it.
        if (probeDisableAll.equals(option)) {
            // special case
            return false;
        }
        int eqPos = option.indexOf('=');
        // An option without '=' is only found by exact match.
        if (eqPos == -1)
            return false;
        String optionNameWithEq = option.substring(0, eqPos + 1);
        for (Iterator it = _options.iterator(); it.hasNext();) {
            String existingOption = (String) it.next();
            if (existingOption.startsWith(optionNameWithEq))
                return true;
        }
        return false;
    }

    public boolean isTracingEnabled() {
        return !hasOption(disableTracing);
    }

    public boolean isAllocEnabled() {
        return !hasOption(disableAlloc);
    }

    public final boolean isRecursive() {
        return hasOption(recursive);
    }

    /**
     * Returns -1 when the option is absent or its value is not an integer.
     */
    public int getAllocEach() {
        return getIntOption(allocEach, -1);
    }

    /**
     * Returns 0 when the option is absent or its value is not an integer.
     */
    public int getAllocSizeLimit() {
        return getIntOption(allocSizeLimit, 0);
    }

    private String findOption(String optionWithEquals) {
        if (optionWithEquals == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (!optionWithEquals.endsWith("=")) {
            Asserts.fail();
        }
        String found = null;
        // Scans the whole list and keeps the last match, so if several options share the name, the
        // one added latest wins.
        for (int i = 0; i < _options.size(); ++i) {
            String option = (String) _options.get(i);
            if (option.startsWith(optionWithEquals)) {
                found = option;
            }
        }
        return found;
    }

    private int getIntOption(String optionWithEq, int defaultValue) {
        if (optionWithEq == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        String option = findOption(optionWithEq);
        if (option == null) {
            return defaultValue;
        }
        try {
            // The value is the text after '='. "alloceach=" or "alloceach=abc" falls back to
            // defaultValue; a sign such as "-5" is accepted.
            String numStr = option.substring(optionWithEq.length());
            return Integer.parseInt(numStr);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Removes unquoted -agentpath:/-agentlib: arguments that refer to yjpagent
     *
     * @param arguments agent arguments to process
     * @return arguments without internal agent specific parameters
     */
    public static String removeYjpAgentArguments(String arguments) {
        if (arguments == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Input without "yjpagent" is returned unchanged, without tokenizing.
        if (!arguments.contains("yjpagent")) {
            return arguments;
        }
        StringBuilder result = new StringBuilder(arguments.length());
        // delimiters are returned as tokens, so the original whitespace is preserved
        StringTokenizer tokenizer = new StringTokenizer(arguments, "\n\t\r ", true);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            // Only unquoted tokens that name -agentpath: or -agentlib: together with yjpagent are
            // dropped. Whitespace is kept, so "-Xmx1g -agentpath:/x/libyjpagent.so -Dy=1" becomes
            // "-Xmx1g  -Dy=1" with two spaces. Quoted tokens pass through untouched.
            if ((token.contains("-agentpath:") || token.contains("-agentlib:")) && token.contains("yjpagent") && !token.contains("'") && !token.contains("\"")) {
                // skipping
            } else {
                result.append(token);
            }
        }
        return result.toString();
    }
}
