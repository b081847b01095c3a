/*
 * A mutable settings bean for a client circuit breaker, with defaults filled in at construction
 * and a setter for each field. Unlike CircuitBreakerConfig, it stores failure-rate thresholds as
 * ints and adds a fastFailIfAllClientFused flag. equals, hashCode and toString each cover all
 * seven fields, so changing any setter value changes equality and the hash.
 */
package com.mivaro.rsf.model;

import java.io.Serializable;

@Deprecated
public class ClientCircuitBreakerConfig implements Serializable {

    private static final long serialVersionUID = -7060915432233785937L;

    /**
     * A new instance carries these field defaults until setters change them; no setter validates
     * its argument.
     */
    private int ringBufferSizeInCS = 10;

    /**
     * Defaults to 40 and is an int, whereas CircuitBreakerConfig uses a float for its rate
     * thresholds.
     */
    private int failureRateThresholdInCS = 40;

    /**
     * Defaults to 10000. The setter accepts any long, including zero or negative values.
     */
    private long waitDurationInOS = 10000L;

    private int ringBufferSizeInHOS = 5;

    /**
     * Defaults to 20, half the rate given to failureRateThresholdInCS.
     */
    private int failureRateThresholdInHOS = 20;

    /**
     * Defaults to 1.
     */
    private int maxConcurrentExecutionsInHOS = 1;

    /**
     * Defaults to false, so the flag must be enabled explicitly.
     */
    private boolean fastFailIfAllClientFused = false;

    public int getRingBufferSizeInCS() {
        return ringBufferSizeInCS;
    }

    public void setRingBufferSizeInCS(int ringBufferSizeInCS) {
        this.ringBufferSizeInCS = ringBufferSizeInCS;
    }

    public int getFailureRateThresholdInCS() {
        return failureRateThresholdInCS;
    }

    public void setFailureRateThresholdInCS(int failureRateThresholdInCS) {
        this.failureRateThresholdInCS = failureRateThresholdInCS;
    }

    public long getWaitDurationInOS() {
        return waitDurationInOS;
    }

    public void setWaitDurationInOS(long waitDurationInOS) {
        this.waitDurationInOS = waitDurationInOS;
    }

    public int getRingBufferSizeInHOS() {
        return ringBufferSizeInHOS;
    }

    public void setRingBufferSizeInHOS(int ringBufferSizeInHOS) {
        this.ringBufferSizeInHOS = ringBufferSizeInHOS;
    }

    public int getFailureRateThresholdInHOS() {
        return failureRateThresholdInHOS;
    }

    public void setFailureRateThresholdInHOS(int failureRateThresholdInHOS) {
        this.failureRateThresholdInHOS = failureRateThresholdInHOS;
    }

    public int getMaxConcurrentExecutionsInHOS() {
        return maxConcurrentExecutionsInHOS;
    }

    public void setMaxConcurrentExecutionsInHOS(int maxConcurrentExecutionsInHOS) {
        this.maxConcurrentExecutionsInHOS = maxConcurrentExecutionsInHOS;
    }

    public boolean isFastFailIfAllClientFused() {
        return fastFailIfAllClientFused;
    }

    public void setFastFailIfAllClientFused(boolean fastFailIfAllClientFused) {
        this.fastFailIfAllClientFused = fastFailIfAllClientFused;
    }

    /**
     * The getClass check means an instance of a subclass never equals an instance of this class.
     * The fields are compared one by one, ending with the boolean.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ClientCircuitBreakerConfig that = (ClientCircuitBreakerConfig)o;

        if (ringBufferSizeInCS != that.ringBufferSizeInCS) {
            return false;
        }
        if (failureRateThresholdInCS != that.failureRateThresholdInCS) {
            return false;
        }
        if (waitDurationInOS != that.waitDurationInOS) {
            return false;
        }
        if (ringBufferSizeInHOS != that.ringBufferSizeInHOS) {
            return false;
        }
        if (failureRateThresholdInHOS != that.failureRateThresholdInHOS) {
            return false;
        }
        if (maxConcurrentExecutionsInHOS != that.maxConcurrentExecutionsInHOS) {
            return false;
        }
        return fastFailIfAllClientFused == that.fastFailIfAllClientFused;

    }

    /**
     * Mixes the same seven fields as equals with a multiplier of 31. The long is folded as in
     * Long.hashCode, and the boolean adds 1 or 0.
     */
    @Override
    public int hashCode() {
        int result = ringBufferSizeInCS;
        result = 31 * result + failureRateThresholdInCS;
        result = 31 * result + (int)(waitDurationInOS ^ (waitDurationInOS >>> 32));
        result = 31 * result + ringBufferSizeInHOS;
        result = 31 * result + failureRateThresholdInHOS;
        result = 31 * result + maxConcurrentExecutionsInHOS;
        result = 31 * result + (fastFailIfAllClientFused ? 1 : 0);
        return result;
    }

    /**
     * Lists every field by name for logging; the output is not parsed back anywhere in this class.
     */
    @Override
    public String toString() {
        return "ClientCircuitBreakerConfig{" + "ringBufferSizeInCS=" + ringBufferSizeInCS + ", failureRateThresholdInCS="
                + failureRateThresholdInCS + ", waitDurationInOS=" + waitDurationInOS + ", ringBufferSizeInHOS=" + ringBufferSizeInHOS
                + ", failureRateThresholdInHOS=" + failureRateThresholdInHOS + ", maxConcurrentExecutionsInHOS="
                + maxConcurrentExecutionsInHOS + ", fastFailIfAllClientFused=" + fastFailIfAllClientFused + '}';
    }
}
