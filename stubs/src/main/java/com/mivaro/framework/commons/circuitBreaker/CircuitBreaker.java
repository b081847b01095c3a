// Stand-in for the maker's circuit-breaker library (not available): a closed / open / half-open breaker
// over ring buffers of call outcomes.
package com.mivaro.framework.commons.circuitBreaker;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CircuitBreaker {
    private static Logger logger = LoggerFactory.getLogger(CircuitBreaker.class);

    private enum State { CLOSED, OPEN, HALF_OPEN }

    private final String name;
    private final int ringBufferSizeInClosedState;
    private final float failureRateThresholdInClosedState;
    private final long waitDurationInOpenState;
    private final int ringBufferSizeInHalfOpenState;
    private final float failureRateThresholdInHalfOpenState;
    private final boolean hasHalfOpenState;
    private final int maxConcurrentExecutionsInHalfOpenState;
    private final List<Class> failureConditions;

    private final AtomicInteger currentExecutions = new AtomicInteger();

    // guarded by this
    private State state;
    private long openedAt;
    private boolean[] ring;
    private int ringIndex;
    private int ringCount;
    private int ringFailures;
    private float threshold;

    private CircuitBreaker(Builder b) {
        this.name = b.name;
        this.ringBufferSizeInClosedState = b.ringBufferSizeInClosedState;
        this.failureRateThresholdInClosedState = b.failureRateThresholdInClosedState;
        this.waitDurationInOpenState = b.waitDurationInOpenState;
        this.ringBufferSizeInHalfOpenState = b.ringBufferSizeInHalfOpenState;
        this.failureRateThresholdInHalfOpenState = b.failureRateThresholdInHalfOpenState;
        this.hasHalfOpenState = b.hasHalfOpenState;
        this.maxConcurrentExecutionsInHalfOpenState = b.maxConcurrentExecutionsInHalfOpenState;
        this.failureConditions = b.failureConditions;
        toClosed();
    }

    /**
     * No side effect except OPEN -> HALF_OPEN (or CLOSED) once the wait has elapsed.
     */
    public synchronized boolean isCallPermitted() {
        if (state == State.OPEN && System.currentTimeMillis() - openedAt >= waitDurationInOpenState) {
            if (hasHalfOpenState) {
                transitTo(State.HALF_OPEN, ringBufferSizeInHalfOpenState, failureRateThresholdInHalfOpenState);
            } else {
                toClosed();
            }
        }
        if (state == State.OPEN) {
            return false;
        }
        if (state == State.HALF_OPEN) {
            return currentExecutions.get() < maxConcurrentExecutionsInHalfOpenState;
        }
        return true;
    }

    public void incCurrentExecutions() {
        currentExecutions.incrementAndGet();
    }

    public void decCurrentExecutions() {
        currentExecutions.decrementAndGet();
    }

    public void recordSuccess() {
        record(false);
    }

    /**
     * Only instances of the failure conditions count as failures; other throwables count as success.
     */
    public void recordFailure(Throwable t) {
        record(isFailure(t));
    }

    private boolean isFailure(Throwable t) {
        if (failureConditions == null || failureConditions.isEmpty()) {
            return true;
        }
        for (Class c : failureConditions) {
            if (c.isInstance(t)) {
                return true;
            }
        }
        return false;
    }

    private synchronized void record(boolean failed) {
        // outcomes of calls made before the breaker opened are dropped
        if (state == State.OPEN) {
            return;
        }
        if (ringCount == ring.length) {
            if (ring[ringIndex]) {
                ringFailures--;
            }
        } else {
            ringCount++;
        }
        ring[ringIndex] = failed;
        if (failed) {
            ringFailures++;
        }
        ringIndex = (ringIndex + 1) % ring.length;
        if (ringCount < ring.length) {
            return;
        }
        boolean overThreshold = ringFailures * 100f / ring.length >= threshold;
        if (overThreshold) {
            openedAt = System.currentTimeMillis();
            transitTo(State.OPEN, 1, 0);
        } else if (state == State.HALF_OPEN) {
            toClosed();
        }
    }

    private void toClosed() {
        transitTo(State.CLOSED, ringBufferSizeInClosedState, failureRateThresholdInClosedState);
    }

    private void transitTo(State newState, int ringSize, float newThreshold) {
        if (state != null) {
            logger.info("CircuitBreaker {} changes from {} to {}.", name, state, newState);
        }
        state = newState;
        ring = new boolean[Math.max(1, ringSize)];
        ringIndex = 0;
        ringCount = 0;
        ringFailures = 0;
        threshold = newThreshold;
    }

    @Override
    public String toString() {
        return "CircuitBreaker[" + name + "]";
    }

    public static class Builder {
        private String name;
        private int ringBufferSizeInClosedState = 5;
        private float failureRateThresholdInClosedState = 50;
        private long waitDurationInOpenState = 60000;
        private int ringBufferSizeInHalfOpenState = 3;
        private float failureRateThresholdInHalfOpenState = 50;
        private boolean hasHalfOpenState = true;
        private int maxConcurrentExecutionsInHalfOpenState = 1;
        private List<Class> failureConditions;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder ringBufferSizeInClosedState(int size) {
            this.ringBufferSizeInClosedState = size;
            return this;
        }

        /**
         * A percentage, e.g. 50.
         */
        public Builder failureRateThresholdInClosedState(float rate) {
            this.failureRateThresholdInClosedState = rate;
            return this;
        }

        public Builder waitDurationInOpenState(long millis) {
            this.waitDurationInOpenState = millis;
            return this;
        }

        public Builder ringBufferSizeInHalfOpenState(int size) {
            this.ringBufferSizeInHalfOpenState = size;
            return this;
        }

        public Builder failureRateThresholdInHalfOpenState(float rate) {
            this.failureRateThresholdInHalfOpenState = rate;
            return this;
        }

        public Builder hasHalfOpenState(boolean hasHalfOpenState) {
            this.hasHalfOpenState = hasHalfOpenState;
            return this;
        }

        public Builder maxConcurrentExecutionsInHalfOpenState(int max) {
            this.maxConcurrentExecutionsInHalfOpenState = max;
            return this;
        }

        public Builder failureConditions(List<Class> types) {
            this.failureConditions = types;
            return this;
        }

        public CircuitBreaker build() {
            return new CircuitBreaker(this);
        }
    }
}
