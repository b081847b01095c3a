// Stand-in for the maker's commons library (not available); a counter that never goes negative.
package com.mivaro.framework.commons.utils;

import java.util.concurrent.atomic.AtomicInteger;

public class AtomicPositiveInteger {

    private final AtomicInteger value = new AtomicInteger();

    /**
     * Returns the current value and increments it, wrapping to 0 after Integer.MAX_VALUE.
     */
    public int getAndIncrement() {
        for (;;) {
            int current = value.get();
            int next = current == Integer.MAX_VALUE ? 0 : current + 1;
            if (value.compareAndSet(current, next)) {
                return current;
            }
        }
    }
}
