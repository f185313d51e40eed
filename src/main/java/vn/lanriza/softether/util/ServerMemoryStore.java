/*
 * Remembers one boolean per key in the rt_size_servers preferences file, returning null for
 * unknown keys or on any error, and swallowing write failures.
 */
package vn.lanriza.softether.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Objects;

/**
 * SharedPreferences-backed {@link SizeNegotiation.ServerMemory.Store}. Holds one flag per key, at most 64 keys; adding a new key
 * when full evicts an arbitrary other one.
 */
public final class ServerMemoryStore implements SizeNegotiation.ServerMemory.Store {

    public final Context context;

    public ServerMemoryStore(Context context) {
        this.context = context;
    }

    @Override
    public final Boolean get(String key) {
        try {
            SharedPreferences prefs = this.context.getSharedPreferences("rt_size_servers", 0);
            // contains separates an unknown key, which gives null, from a stored false.
            if (prefs.contains(key)) {
                return Boolean.valueOf(prefs.getBoolean(key, false));
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public final void put(String key, boolean value) {
        try {
            SharedPreferences prefs = this.context.getSharedPreferences("rt_size_servers", 0);
            SharedPreferences.Editor ed = prefs.edit();
            // Unlike FragMemoryStore, the cap counts every key in the file; an existing key is
            // simply overwritten, and a new key at 64 evicts the first other key in the iteration
            // order of getAll.
            if (!prefs.contains(key) && prefs.getAll().size() >= 64) {
                String evicted = null;
                for (String candidate : prefs.getAll().keySet()) {
                    if (!Objects.equals(candidate, key)) {
                        evicted = candidate;
                        break;
                    }
                }
                if (evicted != null) {
                    ed.remove(evicted);
                }
            }
            // The eviction and the new flag are applied together in one editor.
            ed.putBoolean(key, value).apply();
        } catch (Exception ignored) {
        }
    }
}
