/*
 * Persists per-key fragment data in the rt_frag_servers preferences file, opened in private mode
 * (0): masks go under "m:" keys and untrusted-since times under "u:" keys. Readers return null
 * when a key is absent or on any error. Writers that add keys go through putCapped, which caps
 * each prefix separately. Every failure is swallowed, so a lost write goes unreported.
 */
package vn.lanriza.softether.util;

import kotlin.jvm.functions.Function1;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Set;

/**
 * SharedPreferences-backed {@link SizeNegotiation.FragMemory.Store}. Keeps a mask and an untrusted-since time per key, at most 64
 * keys per prefix; once full, adding a new key evicts an arbitrary other key with the same prefix, so the file stays bounded.
 */
public final class FragMemoryStore implements SizeNegotiation.FragMemory.Store {

    public final Context context;

    public FragMemoryStore(Context context) {
        this.context = context;
    }

    /**
     * Applies [writeValue] to an editor and commits it. When [prefix] + [key] is new and 64 keys with that prefix already exist,
     * another one of them is evicted first.
     */
    public final void putCapped(String prefix, String key, Function1 writeValue) {
        try {
            SharedPreferences prefs = this.context.getSharedPreferences("rt_frag_servers", 0);
            SharedPreferences.Editor ed = prefs.edit();
            // Overwriting an existing key never evicts, because the count cannot grow.
            if (!prefs.contains(prefix + key)) {
                Set<String> keys = prefs.getAll().keySet();
                int count = 0;
                if (keys == null || !keys.isEmpty()) {
                    for (String existing : keys) {
                        if (existing.startsWith(prefix)) {
                            count++;
                            if (count < 0) {
                                throw new ArithmeticException("Count overflow has happened.");
                            }
                        }
                    }
                }
                // At 64 the new key would make 65, so one existing key with the prefix goes first;
                // which one depends on the iteration order of getAll.
                if (count >= 64) {
                    Iterator<String> it = prefs.getAll().keySet().iterator();
                    String evicted = null;
                    while (it.hasNext()) {
                        String candidate = it.next();
                        if (candidate.startsWith(prefix) && !candidate.equals(prefix + key)) {
                            evicted = candidate;
                            break;
                        }
                    }
                    if (evicted != null) {
                        ed.remove(evicted);
                    }
                }
            }
            writeValue.invoke(ed);
            // The eviction and the new value sit in one editor, so apply writes both together in
            // the background.
            ed.apply();
        } catch (Exception ignored) {
        }
    }

    @Override
    public final Integer mask(String key) {
        try {
            SharedPreferences prefs = this.context.getSharedPreferences("rt_frag_servers", 0);
            String fullKey = "m:" + key;
            // The contains check lets a missing key return null rather than the default 0, so an
            // unset mask differs from a stored 0; a value of another type throws and also gives
            // null.
            if (prefs.contains(fullKey)) {
                return prefs.getInt(fullKey, 0);
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public final void putMask(String key, int value) {
        putCapped("m:", key, editor -> ((SharedPreferences.Editor) editor).putInt("m:" + key, value));
    }

    @Override
    public final void putUntrustedAt(String key, long value) {
        putCapped("u:", key, editor -> ((SharedPreferences.Editor) editor).putLong("u:" + key, value));
    }

    @Override
    public final void removeUntrusted(String key) {
        try {
            // A removal cannot grow the file, so it skips putCapped.
            this.context.getSharedPreferences("rt_frag_servers", 0).edit().remove("u:" + key).apply();
        } catch (Exception ignored) {
        }
    }

    @Override
    public final Long untrustedAt(String key) {
        try {
            SharedPreferences prefs = this.context.getSharedPreferences("rt_frag_servers", 0);
            String fullKey = "u:" + key;
            if (prefs.contains(fullKey)) {
                return prefs.getLong(fullKey, 0L);
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }
}
