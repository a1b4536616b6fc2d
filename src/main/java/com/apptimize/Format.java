/*
 * format applies the given locale to the pattern; forLog wraps a name in single quotes, so null
 * gives 'null'.
 */
package com.apptimize;

import java.util.Locale;

class Format
{
    static String format(String pattern, Locale locale, Object... args)
    {
        return String.format(locale, pattern, args);
    }

    static String forLog(String name)
    {
        return "'" + name + "'";
    }
}
