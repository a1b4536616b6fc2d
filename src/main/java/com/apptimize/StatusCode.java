/*
 * Holds VARIABLE_MISMATCH, the only status code, reported when a variable lookup cannot use the
 * delivered value.
 */
package com.apptimize;

public enum StatusCode
{
    VARIABLE_MISMATCH
}
