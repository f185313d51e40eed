/*
 * Names four network kinds; declaration order fixes each constant's ordinal.
 */
package app.monitor;

public enum NetworkType {
    WIFI,
    CELLULAR_STRONG,
    CELLULAR_WEAK,
    UNKNOWN;

    private NetworkType() {
    }
}
