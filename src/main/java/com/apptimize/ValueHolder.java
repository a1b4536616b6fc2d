/*
 * Holds one value callback and one list callback, read and written only through the static
 * accessors that take the holder as an argument. Each setter returns the reference it stored, so a
 * call can assign and pass the value on in one expression.
 */
package com.apptimize;

class ValueHolder<T>
{
    private ValueCallback<T> stateRef;
    private ListCallback<T> callbackRef;

    private ValueHolder()
    {
    }

    ValueHolder(AccessMarker marker)
    {
        this();
    }

    static ListCallback setCallbackRef(ValueHolder holder, ListCallback callbackRef)
    {
        holder.callbackRef = callbackRef;
        return callbackRef;
    }

    static ValueCallback setStateRef(ValueHolder holder, ValueCallback stateRef)
    {
        holder.stateRef = stateRef;
        return stateRef;
    }

    static ValueCallback getStateRef(ValueHolder holder)
    {
        return holder.stateRef;
    }

    static ListCallback getCallbackRef(ValueHolder holder)
    {
        return holder.callbackRef;
    }
}
