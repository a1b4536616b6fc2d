/*
 * Delivered variable value that carries, besides type and value, the variation name it came from,
 * which may be null.
 */
package com.apptimize;

public class TypedValue extends ExperimentValue
{
    private final String variationName;

    public TypedValue(Class type, Object value, boolean usesDefault, String variationName)
    {
        super(type, value, usesDefault);
        this.variationName = variationName;
    }

    public String getVariationName()
    {
        return variationName;
    }
}
