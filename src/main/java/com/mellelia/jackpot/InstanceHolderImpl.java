package com.mellelia.jackpot;

import java.util.HashMap;
import java.util.Map;

/**
 * The map behind InstanceHolder.
 */
public class InstanceHolderImpl implements InstanceHolder {
    private final Map<String, Object> mInstances = new HashMap<>();

    public synchronized void set(String key, Object value) {
        mInstances.put(key, value);
    }

    public synchronized Object get(String key) {
        return mInstances.get(key);
    }

    public synchronized void remove(String key) {
        mInstances.remove(key);
    }
}
