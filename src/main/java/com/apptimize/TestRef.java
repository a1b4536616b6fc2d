/*
 * Delivered value that names a test and the variant to run; its type is always
 * ApptimizeTest.class, and getTestInfos picks values out by this class.
 */
package com.apptimize;

public class TestRef extends ExperimentValue
{
    private final String testName;
    private final String variantName;

    public TestRef(String testName, String variantName, boolean usesDefault, Object value)
    {
        super(ApptimizeTest.class, value, usesDefault);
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
