/*
 * Static readers for ApptimizeVar's package-private fields; they take a raw ApptimizeVar, so
 * callers need no type parameter.
 */
package com.apptimize;

class VariableFields
{
    static String getName(ApptimizeVar v)
    {
        return v.name;
    }

    static Class getType(ApptimizeVar v)
    {
        return v.type;
    }

    static Object getDefaultValue(ApptimizeVar v)
    {
        return v.defaultValue;
    }

    static String getRequestedVariation(ApptimizeVar v)
    {
        return v.requestedVariation;
    }
}
