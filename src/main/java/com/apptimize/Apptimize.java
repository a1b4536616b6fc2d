/*
 * Holds the nested listener that is told the name of each experiment run.
 */
package com.apptimize;

public class Apptimize
{
    public interface OnExperimentRunListener
    {
        void onExperimentRun(String experimentName);
    }
}
