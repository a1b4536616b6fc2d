/*
 * Adapts a Dispatcher to Runnable: each run() calls process() once.
 */
package com.apptimize;

class DelegateRunner implements Runnable
{
    final Dispatcher dispatcher;

    DelegateRunner(Dispatcher dispatcher)
    {
        this.dispatcher = dispatcher;
    }

    public void run()
    {
        dispatcher.process();
    }
}
