/*
 * Stops a thread from re-entering a guarded section and holds back work until that section is
 * left. enter() throws IllegalStateException when the calling thread's flag is already set. exit()
 * clears the flag and then runs the tasks deferred in the meantime, so each enter needs a matching
 * exit. The flag is kept per thread through a ThreadLocal, while the pending list is one list
 * shared by all threads. The guard also carries the API client, event sink and event queue that
 * other code reads from it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class ReentryGuard
{
    private ThreadLocal<Boolean> inProgress;
    private List<Runnable> pendingTasks;

    private ApiClient apiClient;
    private EventSink eventSink;
    private EventQueue scope;

    public ReentryGuard(ApiClient apiClient, EventSink eventSink, EventQueue scope)
    {
        this.inProgress = new FlagThreadLocal(this);
        this.pendingTasks = new ArrayList<Runnable>();

        this.apiClient = apiClient;
        this.eventSink = eventSink;
        this.scope = scope;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    public EventSink getEventSink() {
        return eventSink;
    }

    public EventQueue getScope() {
        return scope;
    }

    public void enter()
    {
        if (inProgress.get())
            throw new IllegalStateException(reentryMessage);

        inProgress.set(true);
    }

    public void exit()
    {
        // The flag is cleared before the tasks run, so a deferred task can call enter() itself.
        inProgress.set(false);
        // A fresh list is swapped in before running, so any task deferred by a running task waits
        // for the next exit instead of extending this loop.
        List<Runnable> tasks = pendingTasks;
        pendingTasks = new ArrayList<Runnable>();
        for (Runnable runnable: tasks)
        {
            runnable.run();
        }
    }

    public boolean isInside()
    {
        return inProgress.get();
    }

    public void defer(Runnable runnable)
    {
        pendingTasks.add(runnable);
    }


    /**
     * Message for the reentry exception, built once at class load by the static block below.
     */
    private static final String reentryMessage;

    // XOR-decodes the message with a repeating five-value key
    static {
        char[] chars = "".toCharArray();
        int i = 0;
        while (i < chars.length)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 11;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 43;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        reentryMessage = new String(chars).intern();
    }

    public static int counter;

}
