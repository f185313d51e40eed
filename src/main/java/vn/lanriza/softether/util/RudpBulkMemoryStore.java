/*
 * Stores, per key, when an R-UDP bulk attempt was made and how many attempts there were, in the
 * rt_rudp_bulk preferences file. get returns these as a (time, count) pair, and prune drops
 * entries whose stored time is below a cutoff. All errors are swallowed: writes are lost and reads
 * return null.
 */
package vn.lanriza.softether.util;

import kotlin.Pair;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * SharedPreferences-backed {@link RudpBulk.Memory.Store}. Each entry uses keys
 * {@code <key>@at} and {@code <key>@n}.
 */
public final class RudpBulkMemoryStore implements RudpBulk.Memory.Store {

    public final Context context;

    public RudpBulkMemoryStore(Context context) {
        this.context = context;
    }

    @Override
    public final void put(String key, long attemptedAt, int attempts) {
        try {
            // Both keys go into one editor and are applied together.
            this.context.getSharedPreferences("rt_rudp_bulk", 0).edit().putLong(key + "@at", attemptedAt).putInt(key + "@n", attempts).apply();
        } catch (Exception ignored) {

        }
    }

    @Override
    public final Pair<Long, Integer> get(String key) {
        try {
            SharedPreferences p = this.context.getSharedPreferences("rt_rudp_bulk", 0);
            long at = p.getLong(key + "@at", 0L);
            // A stored time of 0 reads the same as no entry, and a missing count defaults to 1.
            if (at != 0) {
                return new Pair<>(at, p.getInt(key + "@n", 1));
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public final void remove(String key) {
        try {
            this.context.getSharedPreferences("rt_rudp_bulk", 0).edit().remove(key + "@at").remove(key + "@n").apply();
        } catch (Exception ignored) {

        }
    }

    @Override
    public final void prune(long olderThanMs) {
        try {
            SharedPreferences p = this.context.getSharedPreferences("rt_rudp_bulk", 0);
            Map<String, ?> all = p.getAll();
            LinkedHashMap<String, Object> expired = new LinkedHashMap<>();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                String entryKey = entry.getKey();
                Object value = entry.getValue();
                // Compares the stored time itself to olderThanMs, so the argument is a cutoff
                // time, not an age; matching entries are gathered first and removed after the
                // loop.
                if (entryKey.endsWith("@at") && (value instanceof Long) && ((Long) value) < olderThanMs) {
                    expired.put(entryKey, value);
                }
            }
            Set<String> keysToRemove = expired.keySet();
            if (!keysToRemove.isEmpty()) {
                SharedPreferences.Editor ed = p.edit();
                for (String key : keysToRemove) {
                    ed.remove(key);
                    if (key.endsWith("@at")) {
                        // Strips the three-character "@at" to reach the matching count key;
                        // "srv@at" at 100 with prune(200) removes both "srv@at" and "srv@n".
                        key = key.substring(0, key.length() - 3);
                    }
                    ed.remove(key + "@n");
                }
                ed.apply();
            }
        } catch (Exception ignored) {

        }
    }
}
