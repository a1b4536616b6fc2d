/*
 * Checks ApptimizeCore through its public calls under Robolectric. Each core is built from a fresh
 * ExperimentStore over the given values, a SettingsStore on one shared preferences file, a
 * ReentryGuard whose status reports land in a list, and two Trackers that are also registered as
 * run listeners. Probe records which of its methods ran, so each test can see whether a variant or
 * the baseline was chosen. Later tests cover event history, grouped entries, configuration reading
 * and the guard's enter, exit and defer rules.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The hidden strings are empty, so the name runNamedTest looks up, and every configuration key, is "".
@RunWith(RobolectricTestRunner.class)
public class ApptimizeCoreTest
{
    /**
     * Each method writes its own name into ran, except failing, which throws an unchecked
     * exception; this lets tests tell which branch the core took.
     */
    public static class Probe extends ApptimizeTest
    {
        String ran;

        public void baseline()
        {
            ran = "baseline";
        }

        public void variantA()
        {
            ran = "variantA";
        }

        public void failing()
        {
            throw new IllegalStateException("boom");
        }

        /**
         * Declares a checked exception, and runTestVariantFallsBackToBaselineOrHandsBackFailures
         * expects the core to run baseline instead of this method.
         */
        public void checked() throws Exception
        {
            ran = "checked";
        }
    }

    /**
     * Receives every status the guard is handed, because statuses::add is passed in as its
     * callback.
     */
    private final List<StatusCode> statuses = new ArrayList<StatusCode>();
    private final Tracker primary = new Tracker();
    private final Tracker secondary = new Tracker();
    private final SharedPreferences preferences =
            RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);

    /**
     * Each call builds a new store and guard but reuses this instance's trackers, status list and
     * preferences; both trackers are passed in and also registered, and the tracker assertions
     * read them.
     */
    private ApptimizeCore core(Map<String, ExperimentValue> values)
    {
        ReentryGuard guard = new ReentryGuard(statuses::add, new EventSink(), new EventQueue());
        ApptimizeCore core = new ApptimizeCore(new ExperimentStore("device-1", values), new SettingsStore(preferences),
                guard, RuntimeEnvironment.getApplication(), "app-key", primary, secondary, new ApptimizeOptions());
        core.addRunListener(primary);
        core.addRunListener(secondary);
        return core;
    }

    @Test
    public void runNamedTestRunsTheDeliveredVariant()
    {
        Probe probe = new Probe();
        // A null result means the variant ran and there was no failure to hand back.
        assertNull(core(Map.of("", new TestRef("checkout", "variantA", false, null))).runNamedTest("checkout", probe));
        assertEquals("variantA", probe.ran);
    }

    @Test
    public void runNamedTestRunsBaselineWithoutATestValue()
    {
        // With no values at all, and with a delivered value that is not a TestRef, the core falls
        // back to baseline.
        Probe absent = new Probe();
        core(Map.of()).runNamedTest("checkout", absent);
        assertEquals("baseline", absent.ran);

        Probe notATest = new Probe();
        core(Map.of("", new TypedValue(String.class, "blue", false, null))).runNamedTest("checkout", notATest);
        assertEquals("baseline", notATest.ran);
    }

    @Test
    public void runTestVariantRunsTheVariantAndMarksTheTestUsed()
    {
        Probe probe = new Probe();
        // runTestVariant needs no delivered value: it runs the named method directly and records
        // exactly one run name with the primary tracker.
        assertNull(core(Map.of()).runTestVariant(probe, "checkout", "variantA"));
        assertEquals("variantA", probe.ran);
        assertEquals(1, primary.getState().getExperimentNames().size());
    }

    @Test
    public void runTestVariantFallsBackToBaselineOrHandsBackFailures()
    {
        ApptimizeCore core = core(Map.of());
        Probe missing = new Probe();
        // variantB has no method and checked declares a checked exception, so both run baseline
        // and return null; the exception from failing is returned instead of thrown.
        assertNull(core.runTestVariant(missing, "checkout", "variantB"));
        assertEquals("baseline", missing.ran);

        Probe checked = new Probe();
        assertNull(core.runTestVariant(checked, "checkout", "checked"));
        assertEquals("baseline", checked.ran);

        assertEquals("boom", core.runTestVariant(new Probe(), "checkout", "failing").getMessage());
    }

    @Test
    public void getVariableValueReturnsTheExperimentValue()
    {
        // Both the type String and the requested variation v1 match the delivered value, so its
        // value wins over the default red.
        ApptimizeCore core = core(Map.of("color", new TypedValue(String.class, "blue", false, "v1")));
        assertEquals("blue", core.getVariableValue(new ApptimizeVar<String>("color", String.class, "red", "v1")));
    }

    @Test
    public void getVariableValueKeepsTheDefaultAndReportsMismatches()
    {
        ApptimizeCore core = core(Map.of("size", new TypedValue(Integer.class, 3, false, null),
                "color", new TypedValue(String.class, "blue", false, "v1"),
                "label", new ExperimentValue(String.class, "Buy", false) {},
                "title", new TypedValue(String.class, "Hello", true, null)));
        // An absent name, a wrong type, a different variation and a value that is not a TypedValue
        // all give the default; across these four calls exactly three VARIABLE_MISMATCH reports
        // arrive.
        assertEquals("red", core.getVariableValue(new ApptimizeVar<String>("absent", String.class, "red", null)));
        assertEquals("red", core.getVariableValue(new ApptimizeVar<String>("size", String.class, "red", null)));
        assertEquals("red", core.getVariableValue(new ApptimizeVar<String>("color", String.class, "red", "v2")));
        assertEquals("red", core.getVariableValue(new ApptimizeVar<String>("label", String.class, "red", "v1")));
        assertEquals(List.of(StatusCode.VARIABLE_MISMATCH, StatusCode.VARIABLE_MISMATCH, StatusCode.VARIABLE_MISMATCH),
                statuses);
        // A value flagged usesDefault also gives the default, yet only this lookup is recorded as
        // run, so none of the four fallbacks above count as runs.
        assertEquals("red", core.getVariableValue(new ApptimizeVar<String>("title", String.class, "red", null)));
        assertEquals(List.of("title"), primary.getState().getExperimentNames());
    }

    @Test
    public void recordedEventsCarryAttributesThenProperties()
    {
        ApptimizeCore core = core(Map.of());
        // Attribute plan=pro is merged into every later event; in the last call its own plan=free
        // overrides the attribute, its name=other is replaced by the event name share, and no
        // value key appears because none was passed.
        core.setAttribute("plan", "pro");
        core.recordEvent("open");
        core.recordValue("price", 2.5);
        core.recordSum("cart", 7.0);
        core.recordEventWithProps("share", EventType.VALUE, Map.of("plan", "free", "name", "other"));
        Map<Long, Map<String, Object>> history = core.getHistory();
        // History keys count up from 0 in call order.
        assertEquals(List.of(0L, 1L, 2L, 3L), new ArrayList<Long>(history.keySet()));
        assertEquals(Map.of("plan", "pro", "name", "open", "type", EventType.EVENT), history.get(0L));
        assertEquals(Map.of("plan", "pro", "name", "price", "type", EventType.VALUE, "value", 2.5), history.get(1L));
        assertEquals(Map.of("plan", "pro", "name", "cart", "type", EventType.SUM, "value", 7.0), history.get(2L));
        assertEquals(Map.of("plan", "free", "name", "share", "type", EventType.VALUE), history.get(3L));
    }

    @Test
    public void groupedEntriesArePutReadAndRemovedByKey()
    {
        ApptimizeCore core = core(Map.of());
        // Two separate Key objects named profile reach one group because Key compares by name;
        // after removal, a read gives an empty map.
        core.putValue(new Key("profile"), "age", 30);
        core.putValues(new Key("profile"), Map.of("city", "Oslo"));
        assertEquals(Map.of("age", 30, "city", "Oslo"), core.getValues(new Key("profile")));
        core.removeEntry(new Key("profile"));
        assertTrue(core.getValues(new Key("profile")).isEmpty());
    }

    @Test
    public void testInfosAndDeviceIdComeFromTheStore()
    {
        // Only the TestRef yields an info, keyed by its test name checkout rather than by its map
        // key; the TypedValue is skipped.
        ApptimizeCore core = core(Map.of("", new TestRef("checkout", "variantA", false, null),
                "color", new TypedValue(String.class, "blue", false, null)));
        Map<String, ApptimizeTestInfo> infos = core.getTestInfos();
        assertEquals(Set.of("checkout"), infos.keySet());
        assertEquals("variantA", infos.get("checkout").getVariantName());
        assertEquals("device-1", core.getDeviceId());
    }

    @Test
    public void runListenersAreToldOncePerExperiment()
    {
        ApptimizeCore core = core(Map.of("color", new TypedValue(String.class, "blue", false, null),
                "size", new TypedValue(Integer.class, 3, false, null)));
        // The repeated color lookup adds no second name because the store notifies listeners only
        // on a name's first use; both trackers see the same order.
        core.getVariableValue(new ApptimizeVar<String>("color", String.class, "red", null));
        core.getVariableValue(new ApptimizeVar<String>("color", String.class, "red", null));
        core.getVariableValue(new ApptimizeVar<Integer>("size", Integer.class, 1, null));
        assertEquals(List.of("color", "size"), primary.getState().getExperimentNames());
        assertEquals(List.of("color", "size"), secondary.getState().getExperimentNames());
    }

    @Test
    public void resetTrackersEmptiesBothTrackers()
    {
        ApptimizeCore core = core(Map.of());
        // Puts one name in each tracker, and resetTrackers must clear it from both.
        core.runTestVariant(new Probe(), "checkout", "variantA");
        core.resetTrackers();
        assertTrue(primary.getState().getExperimentNames().isEmpty());
        assertTrue(secondary.getState().getExperimentNames().isEmpty());
    }

    @Test
    public void configurationIsTrimmedAndRead()
    {
        Properties props = new Properties();
        // validateProperties trims the stored value in place, from ' 42 ' to '42', and every
        // reader then sees the trimmed text; the nullable boolean reader gives FALSE for this
        // non-boolean text.
        props.setProperty("", " 42 ");
        ApptimizeCore.validateProperties(props);
        assertEquals("42", props.getProperty(""));
        assertEquals("42", ApptimizeCore.readRegion(props));
        assertEquals("42", ApptimizeCore.readPlatform(props));
        assertEquals(Long.valueOf(42), ApptimizeCore.readLongProperty(props));
        assertEquals(Boolean.FALSE, ApptimizeCore.readNullableBoolean(props));
        assertFalse(ApptimizeCore.readBoolean(props));
        assertEquals("42", ApptimizeCore.readAppName(props));
    }

    @Test
    public void configurationRejectsUnknownKeysAndBadNumbersAndDefaultsWhenAbsent()
    {
        // An unrecognised key and a non-numeric long both raise ConfigException, while an empty
        // Properties gives null from the nullable readers and false from readBoolean.
        Properties unknown = new Properties();
        unknown.setProperty("colour", "red");
        assertThrows(ConfigException.class, () -> ApptimizeCore.validateProperties(unknown));

        Properties notANumber = new Properties();
        notANumber.setProperty("", "many");
        assertThrows(ConfigException.class, () -> ApptimizeCore.readLongProperty(notANumber));

        Properties empty = new Properties();
        assertNull(ApptimizeCore.readRegion(empty));
        assertNull(ApptimizeCore.readLongProperty(empty));
        assertNull(ApptimizeCore.readNullableBoolean(empty));
        assertFalse(ApptimizeCore.readBoolean(empty));
    }

    @Test
    public void reentryGuardRejectsASecondEnterAndRunsDeferredTasksOnce()
    {
        ReentryGuard guard = new ReentryGuard(statuses::add, new EventSink(), new EventQueue());
        // A one-element array lets the lambda change the count.
        int[] runs = {0};
        // A second enter while inside throws, and a deferred task does not run while the guard is
        // held; across the following exits it runs exactly once, and its own enter and exit pair
        // succeeds.
        guard.enter();
        assertThrows(IllegalStateException.class, guard::enter);
        guard.defer(() ->
        {
            runs[0]++;
            guard.enter();
            guard.exit();
        });
        assertEquals(0, runs[0]);
        guard.exit();
        assertFalse(guard.isInside());
        guard.enter();
        guard.exit();
        assertEquals(1, runs[0]);
    }

    @Test
    public void settingsLandInTheSharedPreferences()
    {
        // getStorage writes through to the same preferences this test reads, and the value is
        // visible as soon as putBoolean returns.
        core(Map.of()).getStorage().putBoolean("onboarded", true);
        assertTrue(preferences.getBoolean("onboarded", false));
    }
}
