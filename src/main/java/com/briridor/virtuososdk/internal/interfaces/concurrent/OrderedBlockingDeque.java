package com.briridor.virtuososdk.internal.interfaces.concurrent;

import app.clock.Logger;
import java.io.Serializable;
import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

/**
 * A sorted blocking deque which provides additional functionality to add and remove from the start and end of a deque.
 *
 * Whenever a new item is added, it is analysed against the internal collection through the Comparator based
 * binary search. The index which the item is added to is determined by the comparison function.
 *
 */
@SuppressWarnings("JavaDoc")
public class OrderedBlockingDeque<T extends Comparator<? super T> & Comparable<? super T> & Runnable> extends AbstractQueue<T>
        implements BlockingQueue<T>, BlockingDeque<T>, Serializable {

    //-----------------------------------------------------------------------------------------------
    // Public constructors
    //-----------------------------------------------------------------------------------------------

    /**
     * Creates a sorting deque backed by a linked list with a capacity of Integer.MAX_VALUE.
     */
    public OrderedBlockingDeque() {
        // Effectively unbounded: insert() fails only after Integer.MAX_VALUE items.
        this(Integer.MAX_VALUE);
    }

    /**
     * Creates a capacity restricted sorting dequeue backed by a linked list.
     *
     * @param capacity the maximum number of elements in the deque
     */
    public OrderedBlockingDeque(int capacity) {
        // A capacity of zero or less would make every insert fail, so it is rejected.
        if (capacity <= 0) {
            throw new IllegalArgumentException();
        }
        this.capacity = capacity;
        items = new LinkedList<>();
    }

    private static final long serialVersionUID = -327911658671998398L;

    /** Main lock guarding access */
    private final CnCReentrantLock lock;
    /** Condition for waiting takes */
    private final Condition notEmpty;
    /** Condition for waiting puts */
    private final Condition notFull;
    /** The backing items container */
    private final LinkedList<T> items;
    /** The capacity of the dequeue */
    final int capacity;

    {
        // Instance initializers run before either constructor body, so both constructors get the
        // lock and its conditions. The conditions come from CnCReentrantLock.newCondition(), so
        // they have no predicate and wait like plain conditions.
        lock = new CnCReentrantLock();
        notEmpty = lock.newCondition();
        notFull = lock.newCondition();
    }

    /**
     * Selects and removes the first item from the internal storage, if available
     *
     * @return The selected deque item, or null if no such object exists
     */
    private T unlinkFirst() {
        // The caller holds the lock. One slot was freed, so one blocked putter is woken.
        T item = items.pollFirst();
        if (item != null) {
            notFull.signal();
            Logger.log("CnCThreadPoolExecutor.QUEUE took first from queue: " + item.toString());
        }
        return item;
    }

    /**
     * Inserts the item into the deque's underlying storage if the capacity has not been reached.
     *
     * Items are inserted at the index determined by a Comparator function. This index is the binary search hit, or the insertion point
     * recovered from a binary search miss.
     *
     * @param item The item to insert
     * @return true if the item is added, or false if the max capacity has been reached
     */
    private boolean insert(T item) {
        // The caller holds the lock. Returning false is what makes put and timed offer wait, and
        // makes plain offer fail.
        if (items.size() >= capacity) return false;

        // The new item serves as both the search key and the Comparator, so its compare() sets the
        // order. On a LinkedList, Collections.binarySearch steps through nodes with an iterator,
        // not by index.
        int index = Collections.binarySearch(items, (T) item, (T) item);
        // A miss returns -(insertion point) - 1, for example -3, which is converted back to 2. A hit
        // returns the index of an equal item, and the new item goes in ahead of it.
        int insertAt = index < 0 ? -(index + 1) : index;
        items.add(insertAt, item);

        // One insert can satisfy one taker, so only one is woken.
        notEmpty.signal();

        if (Logger.isLoggable(2)) {
            // Walks the whole list while the lock is held, blocking all other queue operations
            // meanwhile.
            printQueue();
        }

        return true;
    }

    /**
     * Selects and removes the last item from the internal storage, if available
     *
     * @return The found and removed item, or null if no item was available
     */
    private T unlinkLast() {
        T item = items.pollLast();
        if (item != null) {
            notFull.signal();
        }
        return item;
    }

    /**
     * Iterates the underlying queue items and logs each in the order they would be removed.
     */
    private void printQueue() {
        Logger.log("CnCThreadPoolExecutor.QUEUE Start print.");
        ListIterator<T> iter = items.listIterator();
        int index = 0;
        while (iter.hasNext()) {
            T temp = iter.next();
            Logger.log("CnCThreadPoolExecutor.QUEUE ThreadId(" + Thread.currentThread().getId() + ") Item at index [" + index + "] : " + temp.toString());
            ++index;
        }
        Logger.log("CnCThreadPoolExecutor.QUEUE End print.");
    }

    /**
     * Returns an iterator over a copy of the items taken under the lock; remove() also removes the item from the deque.
     */
    private Iterator<T> snapshotIterator(final boolean descending) {
        lock.lock();
        try {
            LinkedList<T> copy = new LinkedList<>(items);
            final Iterator<T> it = descending ? copy.descendingIterator() : copy.iterator();
            return new Iterator<T>() {
                private T last;
                @Override public boolean hasNext() { return it.hasNext(); }
                @Override public T next() { return last = it.next(); }
                @Override public void remove() {
                    it.remove();
                    if (descending) removeLastOccurrence(last); else removeFirstOccurrence(last);
                }
            };
        } finally {
            lock.unlock();
        }
    }

    //-----------------------------------------------------------------------------------------------
    // Peek accessors
    //-----------------------------------------------------------------------------------------------

    @Override
    public T peek() {
        return peekFirst();
    }

    @Override
    public T peekFirst() {
        lock.lock();
        try {
            return items.size() == 0 ? null : items.peekFirst();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public T peekLast() {
        lock.lock();
        try {
            return items.size() == 0 ? null : items.peekLast();
        } finally {
            lock.unlock();
        }
    }

    //-----------------------------------------------------------------------------------------------
    // Poll accessors
    //-----------------------------------------------------------------------------------------------

    @Override
    public T poll() {
        return pollFirst();
    }

    @Override
    public T poll(long timeout, TimeUnit unit) throws InterruptedException {
        return pollFirst(timeout, unit);
    }

    @Override
    public T pollFirst() {
        lock.lock();
        try {
            return unlinkFirst();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public T pollFirst(long timeout, TimeUnit unit) throws InterruptedException {
        // The timeout is converted once. awaitNanos returns the time left, so the total wait stays
        // bounded across wake-ups. A timeout of 0 or less polls once without waiting.
        long nanos = unit.toNanos(timeout);
        // Interruptible, so an interrupted thread can give up while still waiting for the lock.
        lock.lockInterruptibly();
        try {
            T x;
            while ( (x = unlinkFirst()) == null) {
                if (nanos <= 0)
                    return null;
                nanos = notEmpty.awaitNanos(nanos);
            }
            return x;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public T pollLast() {
        lock.lock();
        try {
            return unlinkLast();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public T pollLast(long timeout, TimeUnit unit) throws InterruptedException {
        long nanos = unit.toNanos(timeout);
        lock.lockInterruptibly();
        try {
            T x;
            while ( (x = unlinkLast()) == null) {
                if (nanos <= 0)
                    return null;
                // Waits on notEmpty because any insert can supply an item to take from the tail.
                nanos = notEmpty.awaitNanos(nanos);
            }
            return x;
        } finally {
            lock.unlock();
        }
    }

    //-----------------------------------------------------------------------------------------------
    // Pop and push
    //-----------------------------------------------------------------------------------------------

    @Override
    public T pop() {
        return removeFirst();
    }

    @Override
    public void push(T t) {
        // Throws IllegalStateException when full. As with every First and Last insert here, the
        // item's position comes only from insert()'s ordering.
        addFirst(t);
    }

    //-----------------------------------------------------------------------------------------------
    // Put methods
    //-----------------------------------------------------------------------------------------------

    @Override
    public void put(T t) throws InterruptedException {
        putLast(t);
    }

    @Override
    public void putFirst(T t) throws InterruptedException {
        if (t == null) throw new NullPointerException();
        lock.lock();
        try {
            // Waits until a slot frees. Acquiring the lock cannot be interrupted, but the wait
            // can.
            while (!insert(t))
                notFull.await();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void putLast(T t) throws InterruptedException {
        if (t == null) throw new NullPointerException();
        lock.lock();
        try {
            while (!insert(t))
                notFull.await();
        } finally {
            lock.unlock();
        }
    }

    //-----------------------------------------------------------------------------------------------
    // Remove methods
    //-----------------------------------------------------------------------------------------------


    @Override
    public T remove() {
        return removeFirst();
    }

    @Override
    public T removeFirst() {
        // Unlike pollFirst(), an empty deque throws NoSuchElementException instead of returning
        // null.
        T x = pollFirst();
        if (x == null) throw new NoSuchElementException();
        return x;
    }

    @Override
    public T removeLast() {
        T x = pollLast();
        if (x == null) throw new NoSuchElementException();
        return x;
    }

    //-----------------------------------------------------------------------------------------------
    // Replace methods
    //-----------------------------------------------------------------------------------------------


    /**
     * Calls a transform function with each queued item in turn; the first non-null value returned
     * replaces that item at its position in the queue.
     *
     * @param toFind The item to search for
     * @param retrieval The transformer logic to apply when found
     *
     * @return true if the item was found and an update applied, false if the item was not replaced in the queue.
     */
    public boolean replace(T toFind, Transformer<Runnable, Runnable> retrieval) {
        // Items are offered to retrieval from the head onward. The first non-null result takes the
        // old item's slot without re-sorting, and the cast is unchecked. The size does not change,
        // so no condition is signalled.
        if (toFind == null) throw new NullPointerException();
        lock.lock();
        try {
            ListIterator<T> iter = items.listIterator();
            while (iter.hasNext()) {
                T staleItem = iter.next();
                Runnable replacement = retrieval.apply(staleItem);
                if (replacement != null) {
                    iter.set((T) replacement);
                    return true;
                }
            }
            return false;
        } finally {
            lock.unlock();
        }
    }

    // Taking methods
    //-----------------------------------------------------------------------------------------------


    @Override
    public T take() throws InterruptedException {
        return takeFirst();
    }

    @Override
    public T takeFirst() throws InterruptedException {
        lock.lock();
        try {
            T x;
            // Waits with no time limit until an item arrives.
            while ( (x = unlinkFirst()) == null)
                notEmpty.await();
            return x;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public T takeLast() throws InterruptedException {
        lock.lock();
        try {
            T x;
            while ( (x = unlinkLast()) == null)
                notEmpty.await();
            return x;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void clear() {
        lock.lock();
        try {
            items.clear();
            // Many slots may free at once, so all blocked putters are woken.
            notFull.signalAll();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean contains(Object o) {
        // Inserts reject null, so null can never be present.
        if (o == null) return false;
        lock.lock();
        try {
            return items.contains(o);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Iterator<T> descendingIterator() {
        return snapshotIterator(true);
    }

    @Override
    public int drainTo(Collection<? super T> c) {
        return drainFiltered(c, null);
    }

    @Override
    public Iterator<T> iterator() {
        return snapshotIterator(false);
    }

    /**
     * Inserts the specified item at its ordered position in the deque.
     *
     * @param t the item to add
     * @return true once the element was added to this queue
     * @throws IllegalStateException if the deque is full
     * @throws NullPointerException if the specified item is null
     */
    @Override
    public boolean add(T t) {
        // A full deque throws IllegalStateException here rather than returning false.
        addLast(t);
        return true;
    }

    @Override
    public void addFirst(T t) {
        if (!offerFirst(t))
            throw new IllegalStateException("Deque full");
    }

    @Override
    public void addLast(T t) {
        if (!offerLast(t))
            throw new IllegalStateException("Deque full");
    }

    //-----------------------------------------------------------------------------------------------
    // Drain and filter
    //-----------------------------------------------------------------------------------------------

    /**
     * Moves every item accepted by the filter, or every item if the filter is null, into the given collection.
     *
     * @throws NullPointerException          if the specified collection is null
     * @throws IllegalArgumentException      if the specified collection is this queue
     */

    public int drainFiltered(Collection<? super T> c, Transformer<Boolean, T> filter) {
        // A null filter drains every item. Each item is added to c before it is removed, so if
        // c.add throws, that item stays queued.
        if (c == null) throw new NullPointerException();
        if (c == this) throw new IllegalArgumentException();
        lock.lock();
        try {
            int n = 0;
            Iterator<T> iterator = items.iterator();
            while (iterator.hasNext()) {
                T item = iterator.next();
                if (filter == null || filter.apply(item)) {
                    c.add(item);
                    iterator.remove();
                    ++n;
                }
            }
            // Wakes all putters, even when nothing was drained.
            notFull.signalAll();
            return n;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public T element() {
        return getFirst();
    }

    @Override
    public int remainingCapacity() {
        lock.lock();
        try {
            // For the default capacity this is Integer.MAX_VALUE minus size.
            return capacity - items.size();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int drainTo(Collection<? super T> c, int maxElements) {
        if (c == null) throw new NullPointerException();
        if (c == this) throw new IllegalArgumentException();
        lock.lock();
        try {
            int n = 0;
            Iterator<T> iterator = items.iterator();
            // A maxElements of zero or less drains nothing. Items leave from the head.
            while (n < maxElements && iterator.hasNext()) {
                c.add(iterator.next());
                iterator.remove();
                ++n;
            }
            notFull.signalAll();
            return n;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean remove(Object o) {
        return removeFirstOccurrence(o);
    }

    @Override
    public boolean removeFirstOccurrence(Object o) {
        if (o == null) return false;
        lock.lock();
        try {
            for (Iterator<T> it = items.iterator(); it.hasNext(); ) {
                // A match is decided by equals(), not by the ordering comparison.
                if (o.equals(it.next())) {
                    it.remove();
                    notFull.signal();
                    return true;
                }
            }
            return false;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean removeLastOccurrence(Object o) {
        if (o == null) return false;
        lock.lock();
        try {
            // Searches from the tail, so the last equal item is removed.
            for (Iterator<T> it = items.descendingIterator(); it.hasNext(); ) {
                if (o.equals(it.next())) {
                    it.remove();
                    notFull.signal();
                    return true;
                }
            }
            return false;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public T getFirst() {
        T x = peekFirst();
        if (x == null) throw new NoSuchElementException();
        return x;
    }

    @Override
    public int size() {
        lock.lock();
        try {
            return items.size();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public T getLast() {
        T x = peekLast();
        if (x == null) throw new NoSuchElementException();
        return x;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object[] toArray() {
        lock.lock();
        try {
            return items.toArray();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String toString() {
        lock.lock();
        try {
            // AbstractCollection.toString walks iterator(). The lock is held so the list cannot
            // change meanwhile.
            return super.toString();
        } finally {
            lock.unlock();
        }
    }

    //-----------------------------------------------------------------------------------------------
    // Offer and put
    //-----------------------------------------------------------------------------------------------

    @Override
    public boolean offer(T t) {
        return offerLast(t);
    }

    @Override
    public boolean offer(T t, long timeout, TimeUnit unit)
            throws InterruptedException {
        return offerLast(t, timeout, unit);
    }

    @Override
    public boolean offerFirst(T t) {
        if (t == null) throw new NullPointerException();
        lock.lock();
        try {
            // Never blocks. It returns false at once when full.
            return insert(t);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean offerFirst(T t, long timeout, TimeUnit unit)
            throws InterruptedException {
        if (t == null) { throw new NullPointerException(); }
        long nanos = unit.toNanos(timeout);
        lock.lockInterruptibly();
        try {
            while (!insert(t)) {
                if (nanos <= 0) return false;
                nanos = notFull.awaitNanos(nanos);
            }
            return true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean offerLast(T t) {
        if (t == null) {
            throw new NullPointerException();
        }
        lock.lock();
        try {
            return insert(t);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean offerLast(T t, long timeout, TimeUnit unit) throws InterruptedException {
        if (t == null) throw new NullPointerException();
        long nanos = unit.toNanos(timeout);
        lock.lockInterruptibly();
        try {
            while (!insert(t)) {
                if (nanos <= 0) return false;
                nanos = notFull.awaitNanos(nanos);
            }
            return true;
        } finally {
            lock.unlock();
        }
    }


    @SuppressWarnings("unchecked")
    @Override
    public <T> T[] toArray(T[] a) {
        lock.lock();
        try {
            return items.toArray(a);
        } finally {
            lock.unlock();
        }
    }
}
