/*
 * Gives qualification values equality based on concrete class plus identification string. It also
 * hands out a small process-wide integer index for each distinct identification string. getIndex
 * first checks the index cached on the instance, then the shared static indexMap, and assigns a
 * new index only while holding the static lock.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.model.Provider;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class ProviderQualification {
    private transient volatile int index = -1;

    private static final Lock lock = new ReentrantLock();
    private static ConcurrentMap<String, Integer> indexMap =
            new ConcurrentHashMap<String, Integer>();

    public abstract String getIdentification();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProviderQualification that = (ProviderQualification) o;

        return getIdentification().equals(that.getIdentification());

    }

    @Override
    public int hashCode() {
        return getIdentification().hashCode();
    }

    public abstract boolean match(Provider provider);

    /**
     * Indices are dense from zero in first-seen order: identifications "a", "b", then "a" again
     * get 0, 1, 0. The map is keyed by the string alone, so two subclasses with the same
     * identification share an index.
     */
    public int getIndex() {
        if (index != -1) {
            return index;
        }

        String str = getIdentification();

        Integer idx = indexMap.get(str);
        if (idx != null) {
            index = idx;

            return idx;
        }

        // Every insert happens under this lock, so reading size() and inserting can never give two
        // strings the same index. putIfAbsent still covers a string that another thread inserted
        // after the unlocked lookup above.
        lock.lock();

        try {

            idx = indexMap.size();
            Integer existed = indexMap.putIfAbsent(str, idx);

            if (existed != null) {
                idx = existed;
            }

            index = idx;

            return idx;
        } finally {
            lock.unlock();
        }
    }
}
