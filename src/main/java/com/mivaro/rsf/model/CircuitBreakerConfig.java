/*
 * Holds circuit-breaker thresholds as a value object. The thresholds cover ring buffer sizes,
 * failure rates and concurrency for the closed and half-open states, plus the wait in the open
 * state. There are no setters, so apart from deserialization the six-argument constructor is the
 * only way to get non-zero values; the no-argument constructor leaves every field at zero. equals
 * and hashCode cover all six fields, treating floats by bit pattern so that they stay consistent
 * with each other.
 */
package com.mivaro.rsf.model;

import java.io.Serializable;

public class CircuitBreakerConfig implements Serializable {

    private static final long serialVersionUID = 323223781474468277L;

    private int ringBufferSizeInClosedState;
    private float failureRateThresholdInClosedState;
    private long waitDurationInOpenState;
    private int ringBufferSizeInHalfOpenState;
    private float failureRateThresholdInHalfOpenState;
    private int maxConcurrentExecutionsInHalfOpenState;

    public CircuitBreakerConfig() {

    }

    /**
     * Arguments are stored exactly as passed, with no range checks on sizes, rates or the
     * duration.
     */
    public CircuitBreakerConfig(int ringBufferSizeInClosedState, float failureRateThresholdInClosedState,
            long waitDurationInOpenState, int ringBufferSizeInHalfOpenState,
            float failureRateThresholdInHalfOpenState, int maxConcurrentExecutionsInHalfOpenState) {
        this.ringBufferSizeInClosedState = ringBufferSizeInClosedState;
        this.failureRateThresholdInClosedState = failureRateThresholdInClosedState;
        this.waitDurationInOpenState = waitDurationInOpenState;
        this.ringBufferSizeInHalfOpenState = ringBufferSizeInHalfOpenState;
        this.failureRateThresholdInHalfOpenState = failureRateThresholdInHalfOpenState;
        this.maxConcurrentExecutionsInHalfOpenState = maxConcurrentExecutionsInHalfOpenState;
    }

    public int getRingBufferSizeInClosedState() {
        return ringBufferSizeInClosedState;
    }

    public float getFailureRateThresholdInClosedState() {
        return failureRateThresholdInClosedState;
    }

    public long getWaitDurationInOpenState() {
        return waitDurationInOpenState;
    }

    public int getRingBufferSizeInHalfOpenState() {
        return ringBufferSizeInHalfOpenState;
    }

    public float getFailureRateThresholdInHalfOpenState() {
        return failureRateThresholdInHalfOpenState;
    }

    public int getMaxConcurrentExecutionsInHalfOpenState() {
        return maxConcurrentExecutionsInHalfOpenState;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CircuitBreakerConfig that = (CircuitBreakerConfig)o;

        if (ringBufferSizeInClosedState != that.ringBufferSizeInClosedState) {
            return false;
        }
        // Float.compare is used instead of != so that NaN equals NaN and 0.0f stays distinct from
        // -0.0f, which matches Float.equals.
        if (Float.compare(that.failureRateThresholdInClosedState, failureRateThresholdInClosedState) != 0) {
            return false;
        }
        if (waitDurationInOpenState != that.waitDurationInOpenState) {
            return false;
        }
        if (ringBufferSizeInHalfOpenState != that.ringBufferSizeInHalfOpenState) {
            return false;
        }
        if (Float.compare(that.failureRateThresholdInHalfOpenState, failureRateThresholdInHalfOpenState) != 0) {
            return false;
        }
        return maxConcurrentExecutionsInHalfOpenState == that.maxConcurrentExecutionsInHalfOpenState;

    }

    @Override
    public int hashCode() {
        int result = ringBufferSizeInClosedState;
        // The != +0.0f test is also false for -0.0f, so both zeros hash to 0. Unequal objects may
        // share a hash, so this is allowed. NaN goes through floatToIntBits to a single value,
        // which agrees with equals treating NaN as equal to itself.
        result =
                31 * result + (failureRateThresholdInClosedState != +0.0f ? Float.floatToIntBits(failureRateThresholdInClosedState) : 0);
        // Folds the 64-bit duration into 32 bits by XORing the high half into the low half, the
        // same way Long.hashCode does. For example, 10000 has a zero high half and contributes
        // 10000.
        result = 31 * result + (int)(waitDurationInOpenState ^ (waitDurationInOpenState >>> 32));
        result = 31 * result + ringBufferSizeInHalfOpenState;
        result =
                31 * result + (failureRateThresholdInHalfOpenState != +0.0f ? Float.floatToIntBits(failureRateThresholdInHalfOpenState) : 0);
        result = 31 * result + maxConcurrentExecutionsInHalfOpenState;
        return result;
    }
}
