/*
 * Snapshot record holding a single value, which copies carry over.
 */
package unnamed;

public final class TimedValue extends SnapshotRecord {
    public Object value;

    public TimedValue(long snapshotId, Object value) {
        super(snapshotId);
        this.value = value;
    }

    @Override
    public final void copyFrom(SnapshotRecord record) {
        // Throws ClassCastException if given a record of another type.
        this.value = ((TimedValue) record).value;
    }

    @Override
    public final SnapshotRecord copyWithTime(long snapshotId) {
        // The copy takes the current snapshot's id.
        return new TimedValue(Snapshots.current().id(), this.value);
    }
}
