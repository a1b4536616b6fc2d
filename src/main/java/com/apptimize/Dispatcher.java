/*
 * Package-private interface whose one method, process, takes and returns nothing.
 */
package com.apptimize;

interface Dispatcher
{
    void process();
}
