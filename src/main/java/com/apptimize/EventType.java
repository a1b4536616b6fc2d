/*
 * Kinds of tracked event, stored under the type key of each history entry.
 */
package com.apptimize;

public enum EventType
{
    EVENT,
    VALUE,
    SUM
}
