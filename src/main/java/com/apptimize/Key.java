/*
 * Map key identified only by its name string; equal names give equal keys and hashes, and a null
 * name throws in equals and hashCode.
 */
package com.apptimize;

public class Key
{
    private final String name;

    public Key(String name)
    {
        this.name = name;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof Key && name.equals(((Key) other).name);
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }
}
