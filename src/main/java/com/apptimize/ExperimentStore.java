/*
 * Holds one device's delivered experiment values, copied at construction, along with the mutable
 * records the app builds around them: names already run, run listeners, event attributes, an
 * indexed event history and keyed groups of entries. markUsed notifies listeners only on a name's
 * first use, so listeners must be added before the lookups they should hear about. Each track call
 * merges the current attributes with that call's properties into a new history entry. All
 * collections are plain HashMaps, LinkedHashMaps, HashSets and ArrayLists with no synchronization.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The experiment data of one device: the values the experiment service delivered, by name,
 * and what the app records against them.
 */
public class ExperimentStore
{
    private final String deviceId;
    private final Map<String, ExperimentValue> values;

    /**
     * Names already passed to markUsed; the result of add here decides whether listeners fire.
     */
    private final Set<String> usedNames = new HashSet<String>();
    private final List<Apptimize.OnExperimentRunListener> runListeners = new ArrayList<Apptimize.OnExperimentRunListener>();
    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
    /**
     * Entries are keyed 0, 1, 2 and so on in insertion order, because each key is the history size
     * at insertion, and nothing here removes entries.
     */
    private final Map<Long, Map<String, Object>> history = new LinkedHashMap<Long, Map<String, Object>>();
    /**
     * Relies on Key's name-based equals and hashCode, so separate Key objects with the same name
     * share one group.
     */
    private final Map<Key, Map<String, Object>> groups = new HashMap<Key, Map<String, Object>>();

    public ExperimentStore(String deviceId, Map<String, ExperimentValue> values)
    {
        this.deviceId = deviceId;
        // Copied, so later changes to the caller's map do not reach the store; a null map throws
        // here.
        this.values = new HashMap<String, ExperimentValue>(values);
    }

    public ExperimentValue findValue(String name)
    {
        return values.get(name);
    }

    public void markUsed(String name)
    {
        // add returns false for a repeated name, so each listener hears of a name once, in
        // registration order; a listener added later never hears of earlier names.
        if (usedNames.add(name))
        {
            for (Apptimize.OnExperimentRunListener listener : runListeners)
            {
                listener.onExperimentRun(name);
            }
        }
    }

    public void addRunListener(Apptimize.OnExperimentRunListener listener)
    {
        runListeners.add(listener);
    }

    public void trackEvent(String name)
    {
        trackEventWithProperties(name, EventType.EVENT, Collections.<String, Object>emptyMap());
    }

    public void trackValue(String name, double value)
    {
        trackEventWithProperties(name, EventType.VALUE, Collections.<String, Object>singletonMap("value", value));
    }

    public void trackSum(String name, double sum)
    {
        trackEventWithProperties(name, EventType.SUM, Collections.<String, Object>singletonMap("value", sum));
    }

    public void trackEventWithProperties(String name, EventType type, Map<String, Object> properties)
    {
        // Attributes go in first, then properties overwrite same-named ones, then name and type
        // overwrite both: attribute plan=pro with properties plan=free and name=other gives
        // plan=free and name=share.
        Map<String, Object> entry = new LinkedHashMap<String, Object>(attributes);
        entry.putAll(properties);
        entry.put("name", name);
        entry.put("type", type);
        history.put((long) history.size(), entry);
    }

    public Map<Long, Map<String, Object>> getHistory()
    {
        // Returns the live map, not a copy, so callers see later events and can change the
        // history.
        return history;
    }

    public void setAttribute(String name, Object value)
    {
        attributes.put(name, value);
    }

    public void putValue(Key key, String entryKey, Object value)
    {
        Map<String, Object> group = groups.get(key);
        if (group == null)
        {
            group = new HashMap<String, Object>();
            groups.put(key, group);
        }
        group.put(entryKey, value);
    }

    public void putValues(Key key, Map<String, Object> entries)
    {
        for (Map.Entry<String, Object> entry : entries.entrySet())
        {
            putValue(key, entry.getKey(), entry.getValue());
        }
    }

    public void removeEntry(Key key)
    {
        groups.remove(key);
    }

    public Map<String, Object> getValues(Key key)
    {
        Map<String, Object> group = groups.get(key);
        // A missing group yields a new empty map that is never stored, so writes to it are lost;
        // an existing group is returned live.
        return group == null ? new HashMap<String, Object>() : group;
    }

    public Map<String, ApptimizeTestInfo> getTestInfos()
    {
        Map<String, ApptimizeTestInfo> infos = new HashMap<String, ApptimizeTestInfo>();
        for (ExperimentValue value : values.values())
        {
            // Only TestRef entries count; results are keyed by test name, so of two refs with the
            // same test name only the one iterated last survives.
            if (value instanceof TestRef)
            {
                TestRef ref = (TestRef) value;
                infos.put(ref.getTestName(), new ApptimizeTestInfo(ref.getTestName(), ref.getVariantName()));
            }
        }
        return infos;
    }

    public String getDeviceId()
    {
        return deviceId;
    }
}
