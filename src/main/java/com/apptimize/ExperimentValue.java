/*
 * Abstract base for a delivered value: its raw type, the value itself and a usesDefault flag, all
 * fixed at construction.
 */
package com.apptimize;

public abstract class ExperimentValue
{
    private final Class type;
    private final Object value;
    private final boolean usesDefault;

    protected ExperimentValue(Class type, Object value, boolean usesDefault)
    {
        this.type = type;
        this.value = value;
        this.usesDefault = usesDefault;
    }

    public Class getType()
    {
        return type;
    }

    public Object getValue()
    {
        return value;
    }

    public boolean usesDefault()
    {
        return usesDefault;
    }
}
