/*
 * Stand-in for Firebase Remote Config, doing the service's work on this machine: values
 * published on its server side (publish, called by a run or a test) become active on
 * fetchAndActivate; getString gives "" for a key with no active value.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private static final Map<String, String> published = new HashMap<>();

    private final Map<String, String> active = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * The server side: a value (null removes it) that the next fetchAndActivate makes active.
     */
    public static synchronized void publish(String key, String value) {
        if (value == null) {
            published.remove(key);
        } else {
            published.put(key, value);
        }
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // Stored but never read here, so every fetchAndActivate fetches; the library skips a
        // server fetch while the last one is newer than the minimum interval.
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /**
     * Completes with whether the activated values differ from those active before.
     */
    public Task<Boolean> fetchAndActivate() {
        synchronized (FirebaseRemoteConfig.class) {
            boolean changed = !active.equals(published);
            active.clear();
            active.putAll(published);
            return Tasks.forResult(changed);
        }
    }

    public String getString(String key) {
        String value = active.get(key);
        return value == null ? "" : value;
    }
}
