/*
 * Keeps a set of non-null objects in one power-of-two array with linear probing. An item starts at
 * its mixed hash masked to the table and steps forward one slot at a time, wrapping, until it
 * finds itself or an empty slot. add doubles the table once size reaches the threshold, and remove
 * closes the gap by shifting later entries back. getTable hands out the live array, with its empty
 * slots included.
 */
package app.collect;

public final class OpenHashSet {
    int size;
    Object[] table;
    final float loadFactor;
    int threshold;
    int mask;

    // Spreads the bits of a hash code before masking.
    static int hash(int i) {
        int i2 = i * (-1640531527);
        return i2 ^ (i2 >>> 16);
    }

    public OpenHashSet() {
        this(16, 0.75f);
    }

    public boolean add(Object obj) {
        Object[] objArr = this.table;
        int i = this.mask;
        // obj.hashCode() is called directly, so adding null throws NullPointerException.
        int hash = hash(obj.hashCode()) & i;
        Object obj2 = objArr[hash];
        probe:
        if (obj2 != null) {
            if (obj2.equals(obj)) {
                return false;
            }
            do {
                hash = (hash + 1) & i;
                obj2 = objArr[hash];
                if (obj2 == null) {
                    break probe;
                }
            } while (!obj2.equals(obj));
            return false;
        }
        objArr[hash] = obj;
        int i2 = this.size + 1;
        this.size = i2;
        // The defaults give 16 slots and a threshold of 12, so the twelfth add grows the table to
        // 32 slots with a threshold of 24.
        if (i2 >= this.threshold) {
            resize();
        }
        return true;
    }

    public Object[] getTable() {
        return this.table;
    }

    void resize() {
        Object[] objArr = this.table;
        int length = objArr.length;
        int i = length << 1;
        int i2 = i - 1;
        Object[] objArr2 = new Object[i];
        int i3 = this.size;
        int i4 = length;
        // Scans the old table backwards and stops once size entries have moved. The entries are
        // already distinct, so probing only looks for an empty slot and never calls equals.
        while (true) {
            int i5 = i3 - 1;
            if (i3 != 0) {
                do {
                    i4--;
                } while (objArr[i4] == null);
                int hash = i2 & hash(objArr[i4].hashCode());
                if (objArr2[hash] != null) {
                    do {
                        hash = (hash + 1) & i2;
                    } while (objArr2[hash] != null);
                }
                objArr2[hash] = objArr[i4];
                i3 = i5;
            } else {
                this.mask = i2;
                this.threshold = (int) (i * this.loadFactor);
                this.table = objArr2;
                return;
            }
        }
    }

    public OpenHashSet(int i, float f) {
        this.loadFactor = f;
        int tableSizeFor = HashSizes.tableSizeFor(i);
        this.mask = tableSizeFor - 1;
        this.threshold = (int) (f * tableSizeFor);
        this.table = new Object[tableSizeFor];
    }

    public boolean remove(Object obj) {
        Object[] objArr = this.table;
        int i = this.mask;
        int hash = hash(obj.hashCode()) & i;
        Object obj2 = objArr[hash];
        if (obj2 == null) {
            return false;
        }
        if (!obj2.equals(obj)) {
            do {
                hash = (hash + 1) & i;
                obj2 = objArr[hash];
                if (obj2 == null) {
                    return false;
                }
            } while (!obj2.equals(obj));
        }
        return shiftKeys(hash, objArr, i);
    }

    // Clears the slot and moves later entries of the probe chain back into it.
    boolean shiftKeys(int i, Object[] objArr, int i2) {
        this.size--;
        while (true) {
            int i3 = i + 1;
            while (true) {
                i3 &= i2;
                Object obj = objArr[i3];
                if (obj == null) {
                    objArr[i] = null;
                    return true;
                }
                int hash = i2 & hash(obj.hashCode());
                // Moves the entry only when its home slot does not lie cyclically after the gap
                // and up to i3. With mask 7, a gap at 2 and an entry at 3 whose home is 2, 2 >= 2
                // holds, so the entry moves to 2 and slot 3 becomes the gap.
                if (i <= i3 ? i >= hash || hash > i3 : i >= hash && hash > i3) {
                    objArr[i] = obj;
                    i = i3;
                    break;
                }
                i3++;
            }
        }
    }
}
