/*
 * A hash set whose hashing and equality come from a Hasher, with DefaultHasher.instance used when
 * none is given. Elements live in an array of buckets, and each bucket is packed from index 0, so
 * the first null slot ends every scan and removal must shift later elements left. putIfAbsent
 * resizes once size exceeds threshold and then calls insert. contains, remove and their bulk forms
 * pass keys through normalize first, while add and putIfAbsent store keys unchanged.
 */
package app.collections;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public class ObjectSet implements Set {
    /**
     * Bucket table indexed by indexFor's mask of length minus one, so its length should be a power
     * of two; a slot stays null until an element hashes there.
     */
    protected Object[][] buckets;
    protected int bucketCapacity = 8;
    protected final Hasher hasher;
    protected int resizeCount = 1;
    protected int size = 0;
    /**
     * Size above which the next putIfAbsent resizes; 12 is 0.75 of the default 16 buckets, and
     * resize recomputes it as 0.75 of the new length.
     */
    protected int threshold = (int) Math.floor(12.0d);

    public ObjectSet() {
        this(null, 16, 8);
    }

    public ObjectSet(Hasher hasher) {
        this(hasher, 16, 8);
    }

    public ObjectSet(Hasher hasher, int initialNumBuckets, int initialBucketCapacity) {
        this.hasher = hasher == null ? DefaultHasher.instance : hasher;
        this.buckets = newBuckets(initialNumBuckets);
        this.bucketCapacity = initialBucketCapacity;
    }

    /**
     * Hook for subclasses to map a lookup key to its compared form; contains, remove, containsAll
     * and removeAll apply it.
     */
    protected Object normalize(Object key) {
        return key;
    }

    @Override
    public final boolean add(Object key) {
        // putIfAbsent hands back the already stored equal element when there is one, so with "x"
        // stored, adding an equal but distinct String returns the stored one and yields false.
        return putIfAbsent(key) == key;
    }

    @Override
    public boolean addAll(Collection c) {
        boolean addedAny = false;
        Iterator it = c.iterator();
        while (it.hasNext()) {
            Object key = it.next();
            if (putIfAbsent(key) == key) {
                addedAny = true;
            }
        }
        return addedAny;
    }

    public boolean containsNormalized(Object key) {
        boolean result = false;
        if (key == null) {
            return false;
        }
        if (findElement(key) != null) {
            result = true;
        }
        return result;
    }

    @Override
    public void clear() {
        // Always starts over at 16 buckets and threshold 12, whatever the constructor used;
        // bucketCapacity is kept.
        this.buckets = newBuckets(16);
        this.size = 0;
        this.threshold = (int) Math.floor(12.0d);
    }

    @Override
    public final boolean contains(Object o) {
        return containsNormalized(normalize(o));
    }

    @Override
    public boolean containsAll(Collection c) {
        // For another ObjectSet the loop reads its buckets directly, skipping the snapshot array
        // its iterator would copy; each element is still normalized before lookup.
        if (c instanceof ObjectSet) {
            Object[][] bucketArr = ((ObjectSet) c).buckets;
            for (Object[] bucket : bucketArr) {
                if (bucket != null) {
                    for (Object element : bucket) {
                        if (element == null) {
                            break;
                        }
                        if (!containsNormalized(normalize(element))) {
                            return false;
                        }
                    }
                }
            }
        } else {
            Iterator it = c.iterator();
            while (it.hasNext()) {
                if (!containsNormalized(normalize(it.next()))) {
                    return false;
                }
            }
        }
        return true;
    }

    protected Object[] newArray(int length) {
        return new Object[length];
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ObjectSet)) {
            return false;
        }
        ObjectSet other = (ObjectSet) obj;
        if (other.size() != size()) {
            return false;
        }
        return containsAll(other);
    }

    protected Object[][] newBuckets(int length) {
        return new Object[length][];
    }

    @Override
    public int hashCode() {
        int h = HashMixer.initialize();
        for (Object[] bucket : this.buckets) {
            if (bucket != null) {
                for (Object element : bucket) {
                    if (element == null) {
                        break;
                    }
                    h = HashMixer.update(h, this.hasher.hash(element));
                }
            }
        }
        return HashMixer.finish(h, size());
    }

    /**
     * Doubles the bucket count and redistributes every element without changing size; for example
     * 16 buckets become 32 and threshold becomes 24.
     */
    protected void resize() {
        Object[][] oldBuckets = this.buckets;
        this.resizeCount += 4;
        Object[][] newBuckets = newBuckets(oldBuckets.length * 2);
        // Tracks how many elements each new bucket holds so far, because buckets are filled here
        // directly rather than through insert.
        int[] counts = new int[newBuckets.length];
        // Installed before the loop because indexFor masks with this.buckets.length; rehashing
        // against the old table would keep the old positions.
        this.buckets = newBuckets;
        this.threshold = (int) (newBuckets.length * 0.75d);
        int sizeBefore = size();
        for (Object[] bucket : oldBuckets) {
            if (bucket != null) {
                for (Object element : bucket) {
                    if (element == null) {
                        break;
                    }
                    int index = indexFor(element);
                    int count = counts[index];
                    Object[] out;
                    // A zero count means no bucket exists yet at this index; a full bucket is
                    // doubled and put back into the table.
                    if (count == 0) {
                        out = newArray(this.bucketCapacity);
                        newBuckets[index] = out;
                    } else {
                        out = newBuckets[index];
                        if (count == out.length) {
                            out = Arrays.copyOf(out, out.length * 2);
                            newBuckets[index] = out;
                        }
                    }
                    out[count] = element;
                    counts[index] = counts[index] + 1;
                }
            }
        }
    }

    @Override
    public final boolean isEmpty() {
        return this.size == 0;
    }

    @Override
    public Iterator iterator() {
        // Iterates over a toArray snapshot, so later changes to the set are not seen by this
        // iterator.
        return new ItemIterator(toArray());
    }

    /**
     * Returns the stored element equal to key under the hasher, or null; the scan stops at the
     * first null slot because elements are packed at the front.
     */
    public Object findElement(Object key) {
        if (key == null) {
            return null;
        }
        int index = indexFor(key);
        Object[] bucket = this.buckets[index];
        if (bucket == null) {
            return null;
        }
        for (Object element : bucket) {
            if (element == null) {
                return null;
            }
            if (this.hasher.isEqual(element, key)) {
                return element;
            }
        }
        return null;
    }

    protected final int indexFor(Object o) {
        int hash = this.hasher.hash(o);
        // With 16 buckets a hash of 37 gives 37 & 15 = 5 and a hash of -1 gives 15, so any int
        // lands in range.
        return (this.buckets.length - 1) & hash;
    }

    public final Object putIfAbsent(Object key) {
        // With threshold 12 the set can reach 13 elements; the next call resizes first, even if
        // its key is already present.
        if (this.size > this.threshold) {
            resize();
        }
        return insert(key);
    }

    /**
     * Returns the stored equal element if one exists, otherwise key after storing it: in a new
     * bucket at slot 0, in the first null slot, or, when a full bucket of 8 has no match, at index
     * 8 of a copy grown to 16.
     */
    protected Object insert(Object key) {
        int sizeOrCleared;
        int index = indexFor(key);
        Object[] bucket = this.buckets[index];
        if (bucket == null) {
            Object[] bucket2 = newArray(this.bucketCapacity);
            bucket2[0] = key;
            this.buckets[index] = bucket2;
            this.size++;
            return key;
        }
        for (int index2 = 0; index2 < bucket.length; index2++) {
            if (bucket[index2] == null) {
                sizeOrCleared = this.size + 1;
                this.size = sizeOrCleared;
                bucket[index2] = key;
                return key;
            } else if (this.hasher.isEqual(bucket[index2], key)) {
                return bucket[index2];
            }
        }
        sizeOrCleared = bucket.length;
        Object[] bucket3 = Arrays.copyOf(bucket, bucket.length * 2);
        this.buckets[index] = bucket3;
        bucket3[sizeOrCleared] = key;
        this.size++;
        return key;
    }

    @Override
    public final boolean remove(Object o) {
        return removeNormalized(normalize(o));
    }

    @Override
    public boolean removeAll(Collection c) {
        boolean result = false;
        Iterator it = c.iterator();
        while (it.hasNext()) {
            result |= removeNormalized(normalize(it.next()));
        }
        return result;
    }

    /**
     * Compacts each bucket in place, so [a, b, c] with only a and c kept becomes [a, c, null];
     * elements are tested with c.contains as stored, without normalize.
     */
    @Override
    public boolean retainAll(Collection c) {
        Object[][] bucketArr = this.buckets;
        boolean result = false;
        int newSize = 0;
        for (Object[] bucket : bucketArr) {
            if (bucket != null) {
                int pos = 0;
                int clearPosition = 0;
                for (; pos < bucket.length; pos++) {
                    Object obj = bucket[pos];
                    if (obj == null) {
                        break;
                    }
                    if (c.contains(obj)) {
                        if (pos != clearPosition) {
                            bucket[clearPosition] = bucket[pos];
                        }
                        clearPosition++;
                        newSize++;
                    }
                }
                // Nulls the vacated slots up to where the scan stopped, restoring the packed
                // layout that lookups rely on.
                while (clearPosition < pos) {
                    bucket[clearPosition] = null;
                    clearPosition++;
                }
            }
        }
        if (newSize != this.size) {
            result = true;
        }
        this.size = newSize;
        return result;
    }

    public boolean removeNormalized(Object key) {
        if (key == null) {
            return false;
        }
        int index = indexFor(key);
        Object[] bucket = this.buckets[index];
        if (bucket == null) {
            return false;
        }
        int a = 0;
        while (a < bucket.length) {
            if (bucket[a] == null) {
                return false;
            }
            if (this.hasher.isEqual(bucket[a], key)) {
                // Shifts the rest of the bucket left over the match and clears the last slot: [a,
                // b, c, null] minus b gives [a, c, null, null]. Buckets never shrink.
                System.arraycopy(bucket, a + 1, bucket, a, (bucket.length - a) - 1);
                bucket[bucket.length - 1] = null;
                this.size--;
                return true;
            }
            a++;
        }
        return false;
    }

    @Override
    public final int size() {
        return this.size;
    }

    @Override
    public String toString() {
        if (size() == 0) {
            return "{}";
        }
        StringBuilder buffer = new StringBuilder();
        buffer.append('{');
        boolean first = true;
        for (Object[] bucket : this.buckets) {
            if (bucket != null) {
                for (Object element : bucket) {
                    if (element == null) {
                        break;
                    }
                    if (!first) {
                        buffer.append(", ");
                    } else {
                        first = false;
                    }
                    buffer.append(element.toString());
                }
            }
        }
        buffer.append('}');
        return buffer.toString();
    }

    @Override
    public Object[] toArray() {
        Object[] dst = newArray(size());
        int fillCount = 0;
        for (Object[] bucket : this.buckets) {
            if (bucket != null) {
                for (Object element : bucket) {
                    if (element == null) {
                        break;
                    }
                    dst[fillCount] = element;
                    fillCount++;
                }
            }
        }
        return dst;
    }

    @Override
    public Object[] toArray(Object[] dst) {
        if (dst.length < size()) {
            // A too-short array is replaced through Arrays.copyOf, which keeps its component type;
            // a large enough one is filled in place.
            dst = Arrays.copyOf(dst, size());
        }
        int fillCount = 0;
        for (Object[] bucket : this.buckets) {
            if (bucket != null) {
                for (Object element : bucket) {
                    if (element == null) {
                        break;
                    }
                    dst[fillCount] = element;
                    fillCount++;
                }
            }
        }
        return dst;
    }

    protected class ItemIterator implements Iterator {
        final Object[] items;
        int index = 0;
        /**
         * True means remove is not allowed: before the first next and right after a remove, so
         * each returned element can be removed at most once through the iterator.
         */
        boolean removable = true;

        public ItemIterator(Object[] items) {
            this.items = items;
        }

        public boolean hasNext() {
            return this.index < this.items.length;
        }

        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            this.removable = false;
            Object[] objArr = this.items;
            int i = this.index;
            this.index = i + 1;
            return objArr[i];
        }

        public void remove() {
            if (this.removable) {
                throw new IllegalStateException();
            }
            // Goes through the outer set's normalizing remove; the snapshot is untouched, so the
            // elements still to come keep their positions.
            ObjectSet.this.remove(this.items[this.index - 1]);
            this.removable = true;
        }
    }
}
