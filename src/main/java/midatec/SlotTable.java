/*
 * Keeps a growing array of slots keyed by a code and a kind, each holding a short value and a
 * pending counter. Both lookups bump the pending count of a matched slot and the shared
 * ImageCache.counter.
 */
package midatec;

final class SlotTable {
    Slot[] slots;
    private byte count;

    /**
     * Linear search on code and kind. On a match the pending count is incremented, the value is
     * overwritten and the existing index is returned. ImageCache.counter rises on every call, hit
     * or not.
     */
    final byte findOrAdd(int key, byte kind, short value) {
        ImageCache.counter++;
        for (byte i = 0; i < count; i++) {
            if (slots[i].code == key && slots[i].kind == kind) {
                slots[i].pending++;
                slots[i].value = value;
                return i;
            }
        }
        // A miss grows the array by exactly one slot, copying the old slots, so adding n keys
        // costs n copies. The new slot starts with pending 1, and the old count becomes its index.
        Slot[] resized = new Slot[count + 1];
        if (slots != null) {
            System.arraycopy(slots, 0, resized, 0, count);
        }
        resized[count] = new Slot(key, kind, value);
        resized[count].pending++;
        slots = resized;
        return count++;
    }

    /**
     * Returns the stored value, or -1 when no slot matches. Only a hit changes pending and
     * ImageCache.counter.
     */
    final int find(int key, byte kind) {
        for (int i = 0; i < count; i++) {
            if (slots[i].code == key && slots[i].kind == kind) {
                slots[i].pending++;
                ImageCache.counter++;
                return slots[i].value;
            }
        }
        return -1;
    }
}
