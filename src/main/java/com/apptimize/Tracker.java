/*
 * Run listener that appends every reported experiment name, in order and including repeats, to its
 * own TrackerState.
 */
package com.apptimize;

public class Tracker implements Apptimize.OnExperimentRunListener
{
    private final TrackerState state = new TrackerState();

    public void onExperimentRun(String experimentName)
    {
        state.add(experimentName);
    }

    public TrackerState getState()
    {
        return state;
    }
}
