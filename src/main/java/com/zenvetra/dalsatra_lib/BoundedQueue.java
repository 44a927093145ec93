package com.zenvetra.dalsatra_lib;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * A bounded queue object (expands on Java's ArrayBlockingQueue).
 *
 * When new items are added to a full queue, the oldest item in the queue (which is the
 * item that would be the next to be removed from the queue) is removed to
 * make room for the newly-added item.
 *
 * @param <E> the type of elements held in this collection
 */
public class BoundedQueue<E> extends ArrayBlockingQueue<E> {

    /**
     * The maximum number of items that this queue will hold.
     */
    private int capacity;

    /**
     * Constructor that sizes the queue.
     * @param capacity The maximum number of items that this queue will hold
     */
    public BoundedQueue(int capacity){
        // super throws IllegalArgumentException for a capacity below 1.
        super(capacity);
        this.capacity = capacity;
    }

    /**
     * Adds an item to the queue.  If the queue is already at capacity, the
     * oldest item will be removed before the new item is added.
     * @param e The item to add.
     * @return true
     */
    @Override
    public synchronized boolean add(E e) {
        // Only add() evicts. offer() still returns false and put() still blocks when full, as in
        // ArrayBlockingQueue. poll(), not remove(): a consumer may have emptied the queue since
        // the size check.
        if (super.size() == capacity){
            poll();
        }

        return super.add(e);
    }
}
