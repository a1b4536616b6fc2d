/*
 * Empty options holder, constructed without settings and passed to ApptimizeCore.
 */
package com.apptimize;

public class ApptimizeOptions
{
}
