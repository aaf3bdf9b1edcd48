/*
 * Set backed by a ConcurrentHashMap whose keys are the elements and whose values are one shared
 * marker, so add, remove and contains use the map's thread-safe operations. The map rejects null,
 * so null elements throw NullPointerException.
 */
package app.download.model.collections;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentHashSet<E> extends AbstractSet<E> implements Set<E> {
    private static final Object PRESENT = new Object();
    private transient ConcurrentHashMap<E, Object> map = new ConcurrentHashMap<>();

    @Override // java.util.Set, java.util.AbstractCollection, java.util.Collection
    public boolean add(E e) {
        // put returns null only when the key was absent, so adding an element that is already
        // present returns false.
        return this.map.put(e, PRESENT) == null;
    }

    @Override // java.util.AbstractCollection, java.util.Collection
    public void clear() {
        this.map.clear();
    }

    @Override // java.util.Set, java.util.AbstractCollection, java.util.Collection
    public boolean contains(Object obj) {
        return this.map.containsKey(obj);
    }

    @Override // java.util.AbstractCollection, java.util.Collection
    public boolean isEmpty() {
        return this.map.isEmpty();
    }

    @Override // java.util.AbstractCollection, java.util.Set, java.lang.Iterable, java.util.Collection
    public Iterator<E> iterator() {
        // Iterates a live view of the keys; ConcurrentHashMap iterators are weakly consistent and
        // do not throw when the set changes concurrently.
        return ((AbstractMap<E, Object>) this.map).keySet().iterator();
    }

    @Override // java.util.Set, java.util.AbstractCollection, java.util.Collection
    public boolean remove(Object obj) {
        // Every stored value is the marker, so removing a present element returns true, and an
        // absent one yields null and so false.
        return this.map.remove(obj) == PRESENT;
    }

    @Override // java.util.AbstractCollection, java.util.Collection
    public int size() {
        return this.map.size();
    }
}
