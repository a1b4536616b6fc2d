/*
 * Package-private generic interface with no methods.
 */
package com.apptimize;

interface ListCallback<T>
{
}
