/*
 * Update function for a stored traffic snapshot, bound at construction to one base snapshot.
 * Applied to the current stored value, it yields the next value to store. The base becomes the
 * first value when nothing is stored yet.
 */
package vpn.control;

import java.util.function.UnaryOperator;

import vn.lanriza.softether.SoftEtherTrafficSnapshot;
import vn.lanriza.softether.util.TrafficSnapshotMailbox;

public final class SnapshotMerger implements UnaryOperator {
    public final SoftEtherTrafficSnapshot $baseSnapshot;

    public SnapshotMerger(SoftEtherTrafficSnapshot softEtherTrafficSnapshot) {
        this.$baseSnapshot = softEtherTrafficSnapshot;
    }

    // Takes the base snapshot when nothing is stored yet, else merges it into the stored one.
    @Override
    public final Object apply(Object obj) {
        // The cast accepts null, which is the empty case handled below.
        SoftEtherTrafficSnapshot softEtherTrafficSnapshot = (SoftEtherTrafficSnapshot) obj;
        SoftEtherTrafficSnapshot softEtherTrafficSnapshot3 = this.$baseSnapshot;
        if (softEtherTrafficSnapshot == null) {
            TrafficSnapshotMailbox.Companion companion2 = TrafficSnapshotMailbox.Companion;
            return softEtherTrafficSnapshot3;
        }
        // The stored snapshot is passed first and the base second. Both are non-null on this path,
        // since null returned earlier.
        return TrafficSnapshotMailbox.Companion.merge(softEtherTrafficSnapshot, softEtherTrafficSnapshot3);
    }
}
