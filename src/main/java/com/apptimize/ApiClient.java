/*
 * Single-method callback that receives each reported StatusCode, so it can be written as a lambda.
 */
package com.apptimize;

public interface ApiClient
{
    void reportStatus(StatusCode status);
}
