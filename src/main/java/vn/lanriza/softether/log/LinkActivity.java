/*
 * Tracks two volatile flags. sessionUp sets both, requestEnded clears both, and sessionEnded
 * clears only periodic, so active stays true across a session end until the request itself ends.
 */
package vn.lanriza.softether.log;

public final class LinkActivity {
    public volatile boolean active;
    public volatile boolean periodic;

    public final boolean getActive() {
        return this.active;
    }

    public final boolean getPeriodic() {
        return this.periodic;
    }

    public final void sessionUp() {
        this.active = true;
        this.periodic = true;
    }

    public final void requestEnded() {
        this.active = false;
        this.periodic = false;
    }

    public final void sessionEnded() {
        this.periodic = false;
    }

    /**
     * Reads only active and changes no state.
     */
    public final boolean sampleNetworkChange() {
        return this.active;
    }
}
