/*
 * Immutable pair of a test name and a variant name; ExperimentStore.getTestInfos builds one from
 * each TestRef.
 */
package com.apptimize;

public class ApptimizeTestInfo
{
    private final String testName;
    private final String variantName;

    public ApptimizeTestInfo(String testName, String variantName)
    {
        this.testName = testName;
        this.variantName = variantName;
    }

    public String getTestName()
    {
        return testName;
    }

    public String getVariantName()
    {
        return variantName;
    }
}
