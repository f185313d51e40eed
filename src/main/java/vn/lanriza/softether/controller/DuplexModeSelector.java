/*
 * Picks full or half duplex for a connection from the config's nullable fullDuplex flag. An
 * explicit value always wins, and a missing value falls back to full duplex.
 */
package vn.lanriza.softether.controller;

import intrinsics.ActionMatchers;

import vn.lanriza.softether.model.ConnectionConfig;

public final class DuplexModeSelector {
    public static final DuplexModeSelector INSTANCE = new DuplexModeSelector();

    public final boolean fullDuplex(ConnectionConfig config) {
        ActionMatchers.checkNotNullParameter(config, "config");
        Boolean duplex = config.getFullDuplex();
        if (duplex != null) {
            return duplex.booleanValue();
        }
        // Full duplex unless the config says otherwise.
        return true;
    }
}
