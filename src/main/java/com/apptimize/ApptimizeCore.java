/*
 * Runs experiment code variants, resolves experiment variables against an ExperimentStore, and
 * reads and validates configuration Properties. runNamedTest looks up a value for a feature name
 * in the store and, when that value is a TestRef, hands it to invokeTest. invokeTest finds a
 * public no-argument method on the test object by variant name through reflection and calls it. It
 * falls back to baseline() when the method is missing, declares checked exceptions, or cannot be
 * accessed. Runtime exceptions from the variant or its fallbacks are returned rather than thrown,
 * so the caller decides whether to rethrow. Most other instance methods forward straight to the
 * store, and the static read methods each pull one key from Properties.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Holds collaborators fixed at construction; no field changes afterwards, so every instance method
 * works against the same store, guard, trackers and options.
 */
public class ApptimizeCore
{
    private final String appKey;
    private final Context context;

    /**
     * Every lookup, usage mark and tracking call goes through this store; invokeTest also takes a
     * store as a parameter, and a null one there only skips the usage mark.
     */
    private final ExperimentStore connection;
    private final SettingsStore storage;
    /**
     * Supplies the session scope for getSession and the API client that getVariableValue uses to
     * report type or variation mismatches.
     */
    private final ReentryGuard threadGuard;

    /**
     * Both trackers are touched only by resetTrackers.
     */
    private final Tracker primaryTracker;
    private final Tracker secondaryTracker;

    private final ApptimizeOptions options;

    private static final String logTag = ApptimizeCore.class.getSimpleName();

    public ApptimizeCore(ExperimentStore connection, SettingsStore storage, ReentryGuard threadGuard, Context context, String appKey, Tracker primaryTracker, Tracker secondaryTracker, ApptimizeOptions options)
    {
        this.connection = connection;
        this.storage = storage;
        this.threadGuard = threadGuard;
        this.context = context;
        this.appKey = appKey;
        this.primaryTracker = primaryTracker;
        this.secondaryTracker = secondaryTracker;
        this.options = options;
    }

    /**
     * Returns null on success and on every fallback that ran baseline() cleanly, and returns a
     * RuntimeException when the variant or baseline() throws one. A null ref keeps the default
     * method name from the table, so the test's method of that name runs with no debug log and no
     * usage mark. Checked exceptions thrown by getMethod are handled locally, so only runtime
     * failures reach the outer catch.
     */
    public static RuntimeException invokeTest(ApptimizeTest test, TestRef ref, String testName, ExperimentStore connection)
    {
        String variantName = lookupTable[56];
        try
        {
            if (ref != null)
            {
                variantName = ref.getVariantName();
            }

            // Look up the variant method, then an alternate spelling of its name
            Method method;
            try
            {
                // getMethod with no parameter types finds only public methods, inherited ones
                // included, that take no arguments.
                method = test.getClass().getMethod(variantName);
            }
            catch (NoSuchMethodException e)
            {
                method = null;
                String alternateName = null;
                String reportedName = variantName;
                // When the name contains one marker substring, a single alternate spelling is
                // built by substring replacement. With the second marker, the alternate also
                // becomes the name reported in the warning. At most one alternate is tried.
                if (variantName.contains(lookupTable[50]))
                {
                    alternateName = variantName.replace(lookupTable[53], lookupTable[29]);
                }
                else if (variantName.contains(lookupTable[58]))
                {
                    alternateName = variantName.replace(lookupTable[51], lookupTable[30]);
                    reportedName = alternateName;
                }
                if (alternateName != null)
                {
                    try
                    {
                        method = test.getClass().getMethod(alternateName);
                        variantName = alternateName;
                    }
                    catch (NoSuchMethodException e2)
                    {
                        method = null;
                    }
                }
                // Neither spelling exists, so the test still gets defined behaviour: a warning is
                // logged, baseline() runs, and null is returned.
                if (method == null)
                {
                    Log.warn(logTag, lookupTable[52] + reportedName + lookupTable[45] + testName + lookupTable[34]);
                    variantName = lookupTable[44];
                    test.baseline();
                    return null;
                }
            }

            if (ref != null)
            {
                Log.debug(logTag, lookupTable[33] + testName + lookupTable[39] + variantName + lookupTable[59]);
            }

            // Check if checked exceptions are thrown, which is not allowed for experiments.
            for (Class exceptionClass : method.getExceptionTypes())
            {
                // Any declared type that is not a RuntimeException subtype rejects the method,
                // even if it never throws it. For example, declaring IOException, or even Error,
                // sends the call to baseline() instead.
                if (!RuntimeException.class.isAssignableFrom(exceptionClass))
                {
                    Log.warn(logTag, lookupTable[48] + variantName + lookupTable[57] + testName + lookupTable[36]);
                    variantName = lookupTable[54];
                    test.baseline();
                    return null;
                }
            }

            // The mark happens before invocation, so a test counts as used even when its variant
            // then throws. The key is built from the test name through a format pattern.
            if (ref != null && connection != null)
            {
                connection.markUsed(Format.format(lookupTable[42], null, testName));
            }

            // Invoke the variant test method
            try
            {
                // Called with no arguments, which matches the zero-parameter lookup above.
                method.invoke(test);
                return null;
            }
            catch (IllegalAccessException e)
            {
                Log.error(logTag, lookupTable[55] + variantName + lookupTable[46] + testName + lookupTable[40], e);
                variantName = lookupTable[37];
                test.baseline();
                return null;
            }
            catch (InvocationTargetException e)
            {
                // The variant's own RuntimeException is unwrapped and handed back to the caller.
                // Any other cause, such as an Error, is only logged, and null is returned.
                if (e.getCause() instanceof RuntimeException)
                {
                    Log.error(logTag, lookupTable[60] + variantName + lookupTable[47] + testName + lookupTable[41], e);
                    return (RuntimeException) e.getCause();
                }
                Log.error(logTag, lookupTable[35] + variantName + lookupTable[31] + testName + lookupTable[38], e);
                return null;
            }
        }
        catch (RuntimeException e)
        {
            // Catches a runtime failure from anywhere above, including one thrown by baseline() on
            // a fallback path, and returns it instead of letting it propagate.
            Log.error(logTag, lookupTable[32] + variantName + lookupTable[49] + testName + lookupTable[43], e);
            return e;
        }
    }

    /**
     * The store value is read under a name formatted from featureName. A missing value, or one
     * that is not a TestRef, leaves testRef null, so invokeTest runs the default-named method.
     * Only an exception during formatting or lookup takes the early baseline path.
     */
    public RuntimeException runNamedTest(String featureName, ApptimizeTest test)
    {
        TestRef testRef = null;
        try
        {
            String valueName = Format.format(lookupTable[15], null, featureName);
            ExperimentValue experiment = connection.findValue(valueName);
            if (experiment == null)
            {
                Log.info(logTag, lookupTable[14] + featureName + lookupTable[17]);
            }
            else if (experiment instanceof TestRef)
            {
                testRef = (TestRef) experiment;
            }
            else
            {
                Log.debug(logTag, lookupTable[18] + featureName + lookupTable[16]);
            }
        }
        catch (Exception e)
        {
            // Any failure in the lookup falls back to baseline(). A RuntimeException from
            // baseline() itself is returned, not thrown, which keeps the same contract as
            // invokeTest.
            Log.exception(logTag, lookupTable[13], e);
            try
            {
                test.baseline();
                return null;
            }
            catch (RuntimeException e2)
            {
                return e2;
            }
        }
        return invokeTest(test, testRef, featureName, connection);
    }

    public ExperimentStore getConnection()
    {
        return connection;
    }

    public SettingsStore getStorage()
    {
        return storage;
    }

    /**
     * Returns the event queue held by the reentry guard, not state owned by this class.
     */
    public EventQueue getSession()
    {
        return threadGuard.getScope();
    }

    public void recordEvent(String eventName)
    {
        connection.trackEvent(eventName);
    }

    public void recordValue(String eventName, double value)
    {
        connection.trackValue(eventName, value);
    }

    public void recordSum(String eventName, double sum)
    {
        connection.trackSum(eventName, sum);
    }

    /**
     * Copies the map, so later changes by the caller do not reach the store. A null map makes the
     * HashMap copy constructor throw NullPointerException.
     */
    public void recordEventWithProps(String eventName, EventType recordAs, Map<String, Object> properties)
    {
        connection.trackEventWithProperties(eventName, recordAs, new HashMap<String, Object>(properties));
    }

    /**
     * Returns the variable's default unless three checks pass: a value exists, its type equals the
     * variable's type, and, when the variable asks for a named variation, the value is a
     * TypedValue with that same variation name. A type or variation mismatch also reports
     * VARIABLE_MISMATCH, while a missing value is only logged. The casts are unchecked, so an
     * object of the wrong type surfaces only where the caller uses it.
     */
    public <T> T getVariableValue(ApptimizeVar<T> v)
    {
        Object value = VariableFields.getDefaultValue(v);
        String varName = VariableFields.getName(v);
        ExperimentValue experiment = connection.findValue(varName);
        if (experiment == null)
        {
            Log.info(logTag, lookupTable[1] + Format.forLog(varName) + lookupTable[0]);
            return (T) value;
        }
        if (!experiment.getType().equals(VariableFields.getType(v)))
        {
            Log.warn(logTag, lookupTable[10] + Format.forLog(varName) + lookupTable[2] + experiment.getType() + lookupTable[5]);
            threadGuard.getApiClient().reportStatus(StatusCode.VARIABLE_MISMATCH);
            return (T) value;
        }
        String requestedVariationName = VariableFields.getRequestedVariation(v);
        if (requestedVariationName != null)
        {
            // A requested variation can be confirmed only on a TypedValue. Any other value kind is
            // treated as a mismatch, even when its type matched.
            if (experiment instanceof TypedValue)
            {
                String haveName = ((TypedValue) experiment).getVariationName();
                if (!requestedVariationName.equals(haveName))
                {
                    Log.warn(logTag, lookupTable[7] + Format.forLog(varName) + lookupTable[11] + haveName + lookupTable[6]);
                    threadGuard.getApiClient().reportStatus(StatusCode.VARIABLE_MISMATCH);
                    return (T) value;
                }
            }
            else
            {
                Log.warn(logTag, lookupTable[9] + Format.forLog(varName) + lookupTable[4]);
                threadGuard.getApiClient().reportStatus(StatusCode.VARIABLE_MISMATCH);
                return (T) value;
            }
        }

        // The mark comes only after every check has passed and before the default-flag check. A
        // value that keeps its default therefore still counts as used.
        connection.markUsed(varName);

        // keep the default value when the experiment says so
        if (!experiment.usesDefault())
        {
            value = experiment.getValue();
        }
        Log.debug(logTag, lookupTable[8] + Format.forLog(varName) + lookupTable[3] + value);
        return (T) value;
    }

    public void setAttribute(String attributeName, Object value)
    {
        connection.setAttribute(attributeName, value);
    }

    public void putValue(Key key, String entryKey, Object value)
    {
        connection.putValue(key, entryKey, value);
    }
    public void putValues(Key key, Map<String, Object> entries)
    {
        connection.putValues(key, entries);
    }
    public void removeEntry(Key key)
    {
        connection.removeEntry(key);
    }

    public Map<String, Object> getValues(Key key)
    {
        return connection.getValues(key);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos()
    {
        return connection.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getHistory()
    {
        return connection.getHistory();
    }

    public String getDeviceId()
    {
        return connection.getDeviceId();
    }

    public void addRunListener(Apptimize.OnExperimentRunListener listener)
    {
        connection.addRunListener(listener);
    }

    /**
     * Validate properties as read from configuration, and store the normalized versions with trimmed values
     */
    public static void validateProperties(Properties properties)
    {
        // Throws ConfigException on the first key that is not in validKeys or whose value is null.
        // Keys handled earlier in the loop have already been trimmed when that happens. A
        // non-String key makes the cast throw ClassCastException.
        Enumeration<?> enumeration = properties.propertyNames();
        while (enumeration.hasMoreElements())
        {
            String key = (String)enumeration.nextElement();
            String value = properties.getProperty(key);
            if (value == null || !validKeys.contains(key))
            {
                throw new ConfigException(lookupTable[19] + key);
            }
            // store trimmed value back to properties
            properties.setProperty(key, value.trim());
        }
    }

    /**
     * When the key checked first is present, a raw property value is returned without alias
     * mapping. Otherwise the value under the aliased key is mapped through regionAliases, and null
     * is returned when that key is absent too.
     */
    public static String readRegion(Properties props) {
        if (props.containsKey(lookupTable[26]))
        {
            return props.getProperty(lookupTable[24]);
        }

        return lookupProperty(props, lookupTable[25], regionAliases);
    }

    /**
     * Same two-step rule as readRegion, but using platformAliases and its own keys.
     */
    public static String readPlatform(Properties props) {
        if (props.containsKey(lookupTable[22]))
        {
            return props.getProperty(lookupTable[20]);
        }

        return lookupProperty(props, lookupTable[21], platformAliases);
    }

    /**
     * Returns null when keyName is absent. A present value that is not exactly one of the alias
     * keys throws ConfigException naming both the key and the value, and the match is
     * case-sensitive.
     */
    private static String lookupProperty(Properties props, String keyName, Map<String, String> aliases) {
        if (props.containsKey(keyName)) {
            String rawStr = props.getProperty(keyName);

            if (!aliases.containsKey(rawStr))
            {
                throw new ConfigException(lookupTable[62] + keyName + lookupTable[61] + rawStr);
            }

            return aliases.get(rawStr);
        }

        return null;
    }

    /**
     * An absent key gives null. A present value that Long.parseLong rejects, such as "12a" or "
     * 12" with a space, throws ConfigException. Calling validateProperties first removes the
     * surrounding-space case.
     */
    public static Long readLongProperty(Properties props)
            throws ConfigException
    {
        String rawStr = props.getProperty(lookupTable[27]);
        if (rawStr != null)
        {
            try
            {
                return Long.parseLong(rawStr);
            }
            catch (NumberFormatException e)
            {
                throw new ConfigException(lookupTable[28]);
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case, so "yes" or "1" yield false.
     * An absent key yields null, which lets callers tell an unset key from false.
     */
    public static Boolean readNullableBoolean(Properties props)
    {
        String rawStr = props.getProperty(lookupTable[12]);
        if (rawStr != null)
        {
            return Boolean.valueOf(rawStr);
        }
        else
        {
            return null;
        }
    }

    /**
     * Same parsing as readNullableBoolean, but an absent key yields false, so unset and false
     * cannot be told apart.
     */
    public static boolean readBoolean(Properties props)
    {
        String rawStr = props.getProperty(lookupTable[63]);
        if (rawStr != null)
        {
            return Boolean.valueOf(rawStr);
        }
        else
        {
            return false;
        }
    }


    /**
     * Returns the raw value unchanged, or null when the key is absent.
     */
    public static String readAppName(Properties props)
    {
        return props.getProperty(lookupTable[23]);
    }


    /**
     * Message fragments and property keys, used by position throughout the class and built once at
     * class initialisation. Because the indices are positional, inserting an entry shifts every
     * later index used above.
     */
    private static final String[] lookupTable = {decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
            decodeString(toCharBuffer(""))};

    // a one-character string gets its character masked; an empty or longer one passes unchanged
    private static char[] toCharBuffer(String s)
    {
        // toCharArray returns a fresh array, so the masking below changes that copy and never the
        // literal.
        char[] chars = s.toCharArray();
        int length;
        // The body runs once: lengths 0 and 2 or more return right away, so only a length-1 array
        // reaches the mask.
        do
        {
            length = chars.length;
            if (length >= 2 || length == 0)
            {
                return chars;
            }
        }
        while (length == 0);
        chars[0] ^= 0xe;
        return chars;
    }

    // XOR-decodes a string constant with a repeating five-value key
    private static String decodeString(char[] chars)
    {
        // The key cycles with the position modulo 5, so characters 0 and 5 share a key. XOR is its
        // own inverse, so applying this pass twice restores the input. The passed array is changed
        // in place.
        int i = 0;
        while (i < chars.length)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 14;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        // Interning makes equal constants share a single String instance.
        return new String(chars).intern();
    }

    /**
     * The only property keys validateProperties accepts; the set is wrapped unmodifiable after it
     * is filled, so it cannot change later.
     */
    static final Set<String> validKeys;

    static {
        Set<String> keys = new HashSet<String>();
        keys.add(decodeString(toCharBuffer("")));
        keys.add(decodeString(toCharBuffer("")));
        keys.add(decodeString(toCharBuffer("")));
        keys.add(decodeString(toCharBuffer("")));
        keys.add(decodeString(toCharBuffer("")));
        keys.add(decodeString(toCharBuffer("")));
        keys.add(decodeString(toCharBuffer("")));
        validKeys = Collections.unmodifiableSet(keys);
    }

    /**
     * Maps each accepted raw region value to the value readRegion returns. Only exact keys match.
     */
    static final Map<String,String> regionAliases;

    static {
        Map<String, String> aliases = new HashMap<String, String>();
        aliases.put(decodeString(toCharBuffer("")), decodeString(toCharBuffer("")));
        aliases.put(decodeString(toCharBuffer("")), decodeString(toCharBuffer("")));
        aliases.put(decodeString(toCharBuffer("")), decodeString(toCharBuffer("")));
        aliases.put(decodeString(toCharBuffer("")), decodeString(toCharBuffer("")));
        regionAliases = Collections.unmodifiableMap(aliases);
    }

    /**
     * Maps each accepted raw platform value to the value readPlatform returns. Only exact keys
     * match.
     */
    static final Map<String,String> platformAliases;

    static {
        Map<String, String> aliases = new HashMap<String, String>();
        aliases.put(decodeString(toCharBuffer("")), decodeString(toCharBuffer("")));
        aliases.put(decodeString(toCharBuffer("")), decodeString(toCharBuffer("")));
        aliases.put(decodeString(toCharBuffer("")), decodeString(toCharBuffer("")));
        aliases.put(decodeString(toCharBuffer("")), decodeString(toCharBuffer("")));
        platformAliases = Collections.unmodifiableMap(aliases);
    }


    /**
     * Resets the primary tracker and then the secondary one; if the first reset throws, the second
     * is left unreset.
     */
    public void resetTrackers()
    {
        primaryTracker.getState().reset();
        secondaryTracker.getState().reset();
    }

    public Context getContext()
    {
        return context;
    }

    public String getAppKey()
    {
        return appKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    /**
     * Wraps the test and variant names in a new TestRef, so invokeTest takes its non-null ref path
     * without a store lookup. The test is therefore logged and marked used just as on a looked-up
     * run.
     */
    public RuntimeException runTestVariant(ApptimizeTest test, String testName, String variantName)
    {
        return invokeTest(test, new TestRef(testName, variantName, false, null), testName, connection);
    }

}
