/*
 * Ordered list of run names; getExperimentNames returns the live list, so reset also empties the
 * list that earlier callers hold.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class TrackerState
{
    private final List<String> experimentNames = new ArrayList<String>();

    void add(String experimentName)
    {
        experimentNames.add(experimentName);
    }

    public List<String> getExperimentNames()
    {
        return experimentNames;
    }

    public void reset()
    {
        experimentNames.clear();
    }
}
