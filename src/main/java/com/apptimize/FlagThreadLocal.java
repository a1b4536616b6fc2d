/*
 * Per-thread Boolean flag that starts false on every thread and keeps a reference to its
 * ReentryGuard.
 */
package com.apptimize;

class FlagThreadLocal extends ThreadLocal<Boolean>
{
    final ReentryGuard reentryGuard;

    FlagThreadLocal(ReentryGuard reentryGuard)
    {
        this.reentryGuard = reentryGuard;
    }

    @Override
    protected Boolean initialValue()
    {
        return false;
    }
}
