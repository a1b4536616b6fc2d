/*
 * Abstract base that forces every subclass to implement baseline().
 */
package com.apptimize;

/**
 * A code-block test: baseline() is the original code, each public no-argument method a variant.
 */
public abstract class ApptimizeTest
{
    public abstract void baseline();
}
