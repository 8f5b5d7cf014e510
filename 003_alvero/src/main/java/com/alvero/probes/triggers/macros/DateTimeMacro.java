/*
 * Expands ${DATE_TIME pattern} to the current date and time, formatted by a SimpleDateFormat built
 * once from the option text.
 */
package com.alvero.probes.triggers.macros;

import java.text.SimpleDateFormat;
import java.util.Date;

final class DateTimeMacro extends Macro {
    static final String NAME = "DATE_TIME";
    private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";
    static final MacroOption[] OPTIONS = new MacroOption[] {new MacroOption("", "Current date and time")};
    /**
     * SimpleDateFormat keeps mutable state, so expansions of one instance are synchronized.
     */
    private final SimpleDateFormat myDateFormat;

    /**
     * ${DATE_TIME} passes "" and gets yyyy-MM-dd HH:mm:ss; ${DATE_TIME HH:mm} uses HH:mm, and the
     * pattern cannot hold '}' because that closes the token. An invalid pattern throws here, and
     * parseMacro rethrows it since no no-argument constructor exists.
     */
    public DateTimeMacro(String format) {
        if (format.isEmpty()) {
            format = DEFAULT_FORMAT;
        }
        myDateFormat = new SimpleDateFormat(format);
    }

    @Override
    public synchronized void expand(Writer out,
                       Object thiz,
                       Class clazz,
                       String methodName,
                       String methodSignature,
                       String parameterTypes,
                       Object[] params,
                       Object returnValue,
                       Throwable thrownException) {
        out.write(myDateFormat.format(new Date()));
    }
}
