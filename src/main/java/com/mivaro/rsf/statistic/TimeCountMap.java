/*
 * Counts how often each time value occurs, holding at most maxCostCountMapSize distinct times;
 * size counts distinct keys and grows only when putIfAbsent actually inserts. Once size reaches
 * the limit, every add is ignored, even one for a time already present. Example: with limit 2,
 * adding 5, 5 and 7 gives {5=2, 7=1}, and a later 9 or 5 changes nothing.
 */
package com.mivaro.rsf.statistic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

public class TimeCountMap {

    private ConcurrentMap<Long, AtomicLong> map = new ConcurrentHashMap<Long, AtomicLong>();

    private AtomicLong size = new AtomicLong(0);

    private int maxCostCountMapSize;

    protected TimeCountMap(int maxCostCountMapSize) {
        this.maxCostCountMapSize = maxCostCountMapSize;
    }

    public void add(long time) {
        add(time, 1);
    }

    public void add(long time, long count) {
        if (size.get() < maxCostCountMapSize) {
            AtomicLong counter = map.get(time);
            if (counter == null) {
                counter = new AtomicLong(0);
                AtomicLong existedCounter = map.putIfAbsent(time, counter);
                if (existedCounter != null) {
                    counter = existedCounter;
                } else {
                    size.incrementAndGet();
                }
            }
            counter.addAndGet(count);
        }
    }

    /**
     * Merges another histogram count by count; a null map or null counter is skipped.
     */
    public void add(Map<Long, AtomicLong> map) {
        if (map == null) {
            return;
        }
        for (Map.Entry<Long, AtomicLong> entry : map.entrySet()) {
            if (entry.getValue() != null) {
                add(entry.getKey(), entry.getValue().get());
            }
        }
    }

    public Map<Long, AtomicLong> get() {
        return map;
    }

    public long size() {
        return size.get();
    }

}
