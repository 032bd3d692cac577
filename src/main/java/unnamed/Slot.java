/*
 * A mutable index and key that point into a SlotTable.
 */
package unnamed;

public final class Slot {

    public final SlotTable table;

    public int index;

    public Object key;

    public Slot(SlotTable table, int index, Object key) {
        this.table = table;
        this.index = index;
        this.key = key;
    }
}
