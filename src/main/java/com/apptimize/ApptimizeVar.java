/*
 * Describes one variable lookup: its name, expected type, default value and requested variation;
 * the package-private fields are read through VariableFields.
 */
package com.apptimize;

public class ApptimizeVar<T>
{
    final String name;
    final Class<T> type;
    final T defaultValue;
    final String requestedVariation;

    public ApptimizeVar(String name, Class<T> type, T defaultValue, String requestedVariation)
    {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.requestedVariation = requestedVariation;
    }
}
