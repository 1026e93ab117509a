/*
 * Wraps one named SharedPreferences file, opened in private mode, behind typed get, put and remove
 * calls. Each call is logged. Every write goes through a single Editor created in the constructor
 * and is committed immediately, so each put, remove or clear is saved synchronously before it
 * returns. Reads use null for missing strings and false for missing booleans.
 */
package com.velbenor.velocity.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

/**
 * Wrapper for SharedPreferences.
 * Use : 1/ Instantiate once (and save it, obviously)
 *       2/ All actions on settings occurred to the storage declared when instantiated.
 */
public class SharedPreferencesWrapper {

    // ----------------------------------------------------
    // Attributs
    // ----------------------------------------------------
    private SharedPreferences mSettingsReader;
    /**
     * Created once and reused by every write. Each method commits straight away, so no change is
     * left pending on it.
     */
    private SharedPreferences.Editor mSettingsWriter;
    private String mStorageName;

    public SharedPreferencesWrapper(Context context, String storageName) {
        Log.i("VELOCITY", "Building storage environment : " + storageName );
        mStorageName    = storageName;
        mSettingsReader = context.getSharedPreferences(mStorageName, Context.MODE_PRIVATE);
        // A second lookup by the same name yields the editor for the same preference file that
        // mSettingsReader reads.
        mSettingsWriter = context.getSharedPreferences(mStorageName, Context.MODE_PRIVATE).edit();
    }


    public void putString(String key, String value) {
        Log.i("VELOCITY", "Insert string " + value + " with key " + key + " in storage " + mStorageName);
        // commit blocks until the write is saved. Its boolean result is ignored.
        mSettingsWriter.putString(key, value).commit();
    }

    public String getString (String key) {
        Log.i("VELOCITY", "Retrieve string for key " + key + " in storage " + mStorageName);
        // Returns null when the key is absent.
        return mSettingsReader.getString(key, null);
    }

    public Map<String, ?> getAll() {
        Map<String, ?> map = mSettingsReader.getAll();
        // Calls size() on the map getAll returned, with no null check.
        Log.i("VELOCITY", "Retrieve all settings for storage " + mStorageName + " (" + map.size() + " element(s))");
        return map;
    }

    public void putInteger(String key, Integer value) {
        Log.i("VELOCITY", "Insert integer " + value + " with key " + key + " in storage " + mStorageName);
        // Unboxing a null Integer throws NullPointerException before anything is written.
        mSettingsWriter.putInt(key, value).commit();
    }

    public void putBoolean(String key, Boolean value) {
        Log.i("VELOCITY", "Insert boolean " + value + " with key " + key + " in storage " + mStorageName);
        // A null Boolean fails the same way when unboxed.
        mSettingsWriter.putBoolean(key, value).commit();
    }

    public boolean getBoolean(String key) {
        Log.i("VELOCITY", "Retrieve boolean for key " + key + " in storage " + mStorageName);
        // Missing keys read as false, so "absent" and "false" look the same to callers.
        return mSettingsReader.getBoolean(key, Boolean.FALSE);
    }

    public void remove(String key) {
        Log.i("VELOCITY", "Remove key " + key + " in storage " + mStorageName);
        mSettingsWriter.remove(key).commit();
    }

    public void clear() {
        Log.i("VELOCITY", "Clearing all settings for storage " + mStorageName);
        // Removes every key in this storage file. Other preference files are untouched.
        mSettingsWriter.clear().commit();
    }



}
