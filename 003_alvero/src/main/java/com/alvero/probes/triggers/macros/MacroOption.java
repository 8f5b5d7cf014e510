/*
 * Immutable pair of an option token, as listed in each macro's OPTIONS, and its description.
 */
package com.alvero.probes.triggers.macros;

public class MacroOption {
    public final String myOption;
    public final String myDescription;

    public MacroOption(String option, String description) {
        myOption = option;
        myDescription = description;
    }
}
