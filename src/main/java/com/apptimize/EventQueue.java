/*
 * Empty public class, constructed without arguments and handed to ReentryGuard.
 */
package com.apptimize;

public class EventQueue
{
}
