/*
 * Wires one ApptimizeCore the way an app would: a store over two delivered values, a settings
 * file, a guard that prints statuses, and two Trackers that are both passed in and registered as
 * run listeners. It then runs the twoSteps variant of CheckoutTest and looks up buttonColor with
 * blue as the default. It records a purchase event and prints the history, the first tracker's run
 * count and the known test names, which are only checkout because only the TestRef yields an info.
 */
package com.example;

import android.app.Application;
import android.content.Context;

import com.apptimize.ApptimizeCore;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;
import com.apptimize.EventQueue;
import com.apptimize.EventSink;
import com.apptimize.EventType;
import com.apptimize.ExperimentStore;
import com.apptimize.ExperimentValue;
import com.apptimize.ReentryGuard;
import com.apptimize.SettingsStore;
import com.apptimize.TestRef;
import com.apptimize.Tracker;
import com.apptimize.TypedValue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How an app uses the library, with Robolectric as its Android host: mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    /**
     * baseline and twoSteps each print which checkout flow ran, so the output shows the variant
     * that runTestVariant chose.
     */
    public static class CheckoutTest extends ApptimizeTest
    {
        public void baseline()
        {
            System.out.println("checkout: one-page form");
        }

        public void twoSteps()
        {
            System.out.println("checkout: two steps");
        }
    }

    @Test
    public void run()
    {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, ExperimentValue> delivered = Map.of(
                "buttonColor", new TypedValue(String.class, "green", false, "v1"),
                "checkout", new TestRef("checkout", "twoSteps", false, null));
        ExperimentStore store = new ExperimentStore("device-42", delivered);
        SettingsStore settings = new SettingsStore(app.getSharedPreferences("experiments", Context.MODE_PRIVATE));
        ReentryGuard guard = new ReentryGuard(status -> System.out.println("status: " + status),
                new EventSink(), new EventQueue());
        Tracker screens = new Tracker();
        Tracker analytics = new Tracker();
        ApptimizeCore core = new ApptimizeCore(store, settings, guard, app, "app-key", screens, analytics,
                new ApptimizeOptions());
        // Registered after construction but before any lookup, so both trackers hear every run.
        core.addRunListener(screens);
        core.addRunListener(analytics);

        core.runTestVariant(new CheckoutTest(), "checkout", "twoSteps");
        String color = core.getVariableValue(new ApptimizeVar<String>("buttonColor", String.class, "blue", null));
        System.out.println("button colour: " + color);
        // The amount property lands beside name and type in history entry 0, because no attributes
        // were set and this is the first event.
        core.recordEventWithProps("purchase", EventType.VALUE, Map.of("amount", 19.99));
        System.out.println("history: " + core.getHistory());
        System.out.println("experiments run: " + screens.getState().getExperimentNames().size());
        System.out.println("tests known: " + core.getTestInfos().keySet());
    }
}
