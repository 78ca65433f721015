package com.mellelia.jackpot;

/**
 * Keeps objects by key for the lifetime of the activity that implements it.
 */
public interface InstanceHolder {
    void set(String key, Object value);

    Object get(String key);

    void remove(String key);
}
