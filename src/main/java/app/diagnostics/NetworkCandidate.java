/*
 * Holds an immutable snapshot of one network's capability flags, and is the element type that the
 * package's comparators cast to and rank. Equality and hashing cover all nine fields in the same
 * order. roaming is the only boxed field and may be null, so equals compares it through
 * Intrinsics.areEqual and hashCode counts a null as 0. toString prints every field, including
 * a null roaming, under the prefix "Candidate(".
 */
package app.diagnostics;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkCandidate {
    public final boolean vpn;
    public final boolean internet;
    public final boolean validated;
    public final boolean notMetered;
    /**
     * Three-state flag: true, false, or null when roaming is unknown; every other flag is a
     * primitive and always has a value.
     */
    public final Boolean roaming;
    public final boolean wifi;
    public final boolean cellular;
    public final boolean ethernet;
    public final boolean active;

    public NetworkCandidate(boolean vpn, boolean internet, boolean validated, boolean notMetered, Boolean roaming, boolean wifi, boolean cellular, boolean ethernet, boolean active) {
        this.vpn = vpn;
        this.internet = internet;
        this.validated = validated;
        this.notMetered = notMetered;
        this.roaming = roaming;
        this.wifi = wifi;
        this.cellular = cellular;
        this.ethernet = ethernet;
        this.active = active;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NetworkCandidate)) {
            return false;
        }
        NetworkCandidate other = (NetworkCandidate) obj;
        if (this.vpn != other.vpn) {
            return false;
        }
        if (this.internet != other.internet) {
            return false;
        }
        if (this.validated != other.validated) {
            return false;
        }
        if (this.notMetered != other.notMetered) {
            return false;
        }
        // roaming is compared through areEqual rather than != because != on a Boolean reference
        // compares identity, not value.
        if (!Intrinsics.areEqual(this.roaming, other.roaming)) {
            return false;
        }
        if (this.wifi != other.wifi) {
            return false;
        }
        if (this.cellular != other.cellular) {
            return false;
        }
        if (this.ethernet != other.ethernet) {
            return false;
        }
        return this.active == other.active;
    }

    public final int hashCode() {
        // Folds the first four flags in the same order that equals checks them, so candidates that
        // are equal get equal hashes.
        int result = (((Boolean.hashCode(this.vpn) * 31 + Boolean.hashCode(this.internet)) * 31 + Boolean.hashCode(this.validated)) * 31 + Boolean.hashCode(this.notMetered)) * 31;
        Boolean roaming = this.roaming;
        // A null roaming adds 0 before the next multiply, so null and a Boolean whose hashCode is
        // 0 would collide, which hashing allows.
        result = ((((result + (roaming == null ? 0 : roaming.hashCode())) * 31 + Boolean.hashCode(this.wifi)) * 31 + Boolean.hashCode(this.cellular)) * 31 + Boolean.hashCode(this.ethernet)) * 31;
        // active is added last without a further multiply by 31.
        return Boolean.hashCode(this.active) + result;
    }

    public final String toString() {
        return "Candidate(vpn=" + vpn + ", internet=" + internet + ", validated=" + validated + ", notMetered=" + notMetered + ", roaming=" + roaming + ", wifi=" + wifi + ", cellular=" + cellular + ", ethernet=" + ethernet + ", active=" + active + ")";
    }
}
