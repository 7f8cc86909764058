/*
 * A FIFO queue whose order lives in a stored list of Long ids and whose elements live in a second
 * cache under those ids. Each operation reads the id list again, changes it and writes it back,
 * and all of them are synchronized on the queue. Storage failures surface as
 * IllegalStateException, because Queue methods cannot throw LoadException.
 */
package welrenex;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A queue kept in two caches: the list of entry ids (in order) under one reference, and each
 * entry under its id. Each id is one more than the last one queued.
 */
public final class CacheBackedQueue<E> extends AbstractQueue<E> {

    @SuppressWarnings("rawtypes")
    private final ValueReference ids;
    private final Cache<Long, E> entries;

    @SuppressWarnings("rawtypes")
    public CacheBackedQueue(ValueReference ids, Cache<Long, E> entries) {
        this.ids = ids;
        this.entries = entries;
    }

    @SuppressWarnings("unchecked")
    private List<Long> ids() {
        try {
            // The cast is unchecked, and offer and poll edit the returned list in place, so the
            // stored list must allow add and remove.
            return (List<Long>) ids.get();
        } catch (LoadException e) {
            throw new IllegalStateException("Cannot read the queue", e);
        }
    }

    @SuppressWarnings("unchecked")
    private void store(List<Long> list) throws LoadException {
        ids.set(list);
    }

    private E entry(Long id) {
        try {
            return entries.get(id);
        } catch (LoadException e) {
            throw new IllegalStateException("Cannot read queue entry " + id, e);
        }
    }

    @Override
    public synchronized boolean offer(E e) {
        List<Long> list = ids();
        // Example: ids [3, 4] give the new id 5, and an empty list starts again at 0.
        long id = list.isEmpty() ? 0 : list.get(list.size() - 1) + 1;
        try {
            // The entry is written before its id is listed, so a reader never finds a listed id
            // with no entry.
            entries.put(id, e);
            list.add(id);
            store(list);
        } catch (LoadException ex) {
            throw new IllegalStateException("Cannot queue " + e, ex);
        }
        return true;
    }

    @Override
    public synchronized E poll() {
        List<Long> list = ids();
        if (list.isEmpty()) {
            return null;
        }
        Long id = list.remove(0);
        E e = entry(id);
        try {
            // The shorter list is saved before the entry is cleared, so no listed id points at a
            // removed entry; a put with null deletes it.
            store(list);
            entries.put(id, null);
        } catch (LoadException ex) {
            throw new IllegalStateException("Cannot dequeue " + id, ex);
        }
        return e;
    }

    @Override
    public synchronized E peek() {
        List<Long> list = ids();
        return list.isEmpty() ? null : entry(list.get(0));
    }

    @Override
    public synchronized int size() {
        return ids().size();
    }

    /**
     * Iterates over the entries queued when it was made; remove is not supported.
     */
    @Override
    public synchronized Iterator<E> iterator() {
        // The ids are copied, so later offers and polls do not change the order of an iteration,
        // but next reads each entry live and gives null for one polled in the meantime.
        final Iterator<Long> queued = new ArrayList<Long>(ids()).iterator();
        return new Iterator<E>() {
            @Override
            public boolean hasNext() {
                return queued.hasNext();
            }

            @Override
            public E next() {
                return entry(queued.next());
            }
        };
    }
}
