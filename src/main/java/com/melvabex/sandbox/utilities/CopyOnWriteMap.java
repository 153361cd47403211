/*
 * A map that can defer copying its contents. When copyPending is set, the next put or iterator
 * remove first replaces the backing HashMap with a copy and clears the flag, leaving the previous
 * map object unchanged. Lookups and removals inherited from AbstractMap go through entrySet, so
 * they always see the backing map that is current at the time.
 */
package com.melvabex.sandbox.utilities;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CopyOnWriteMap<K, V> extends AbstractMap<K, V>
{
    private Map<K, V> delegate;
    /**
     * When true, the next write copies the backing map before changing it. The flag is cleared
     * after that copy.
     */
    private boolean copyPending;

    public CopyOnWriteMap()
    {
        this.delegate = new HashMap<>();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        // Returns a fresh view on every call. Both size and iteration read whichever backing map
        // is current at that moment.
        return new AbstractSet<Entry<K, V>>()
        {
            @Override
            public int size() {
                return delegate.size();
            }

            @Override
            public Iterator<Entry<K, V>> iterator() {
                return new Iterator<Entry<K, V>>()
                {
                    // Remembers the backing map at creation. If the field is later pointed at a
                    // different map, hasNext, next and remove throw
                    // ConcurrentModificationException.
                    private java.util.Map<K, V> expectedMap = delegate;
                    private Map.Entry<K, V> last = null;
                    private Iterator<Entry<K, V>> entries = delegate
                            .entrySet().iterator();

                    private void checkNotConcurrentlyModified() {
                        if (delegate != expectedMap)
                            throw new ConcurrentModificationException();
                    }

                    @Override
                    public boolean hasNext() {
                        checkNotConcurrentlyModified();
                        return this.entries.hasNext();
                    }

                    @Override
                    public Entry<K, V> next() {
                        return nextEntry();
                    }

                    public Entry<K, V> nextEntry() {
                        checkNotConcurrentlyModified();
                        return this.last = this.entries.next();
                    }

                    @Override public void remove() {
                        checkNotConcurrentlyModified();
                        // Throws IllegalStateException if remove comes before the first next, or
                        // twice without a next in between, because last is cleared after each
                        // remove.
                        if (this.last == null) {
                            throw new IllegalStateException();
                        }
                        if (copyPending)
                        {
                            // The copy needs a new entry iterator, so it is advanced until it
                            // reaches the entry equal to last. The remove below then deletes that
                            // same key from the copy, not from the old map.
                            delegate = new HashMap<>(delegate);

                            this.entries = delegate.entrySet()
                                    .iterator();
                            Map.Entry<K, V> found;
                            do {
                                found = this.entries.next();
                            } while (!this.last.equals(found));
                            CopyOnWriteMap.this.copyPending = false;
                        }
                        this.entries.remove();
                        this.last = null;
                    }
                };
            }
        };
    }

    @Override
    public V put(K key, V value)
    {
        // Copies before writing, so the map object in use before the write never sees this change.
        if (this.copyPending)
        {
            this.delegate = new HashMap<>(this.delegate);
            this.copyPending = false;
        }
        return this.delegate.put(key, value);
    }
}
