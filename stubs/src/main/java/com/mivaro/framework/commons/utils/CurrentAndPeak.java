// Stand-in for the maker's commons library (not available); a thread-safe current/peak counter.
package com.mivaro.framework.commons.utils;

public class CurrentAndPeak {

    private int current;

    private int peak;

    private long peakTime;

    public synchronized int getCurrent() {
        return current;
    }

    public synchronized void incCurrentAndUpdatePeak() {
        current++;
        updatePeak(current);
    }

    public synchronized void decCurrent() {
        current--;
    }

    /**
     * Increments and returns the new value; throws and leaves the counter unchanged when it would
     * exceed limit.
     */
    public synchronized int incCurrent(int limit) throws ExceedLimitException {
        if (current + 1 > limit) {
            throw new ExceedLimitException("Current " + current + " reaches limit " + limit + ".");
        }
        return ++current;
    }

    public synchronized void updatePeak(int value) {
        if (value > peak) {
            peak = value;
            peakTime = System.currentTimeMillis();
        }
    }

    /**
     * Returns the peak since the last reset; the next period starts from the current value.
     */
    public synchronized PeakInfo getAndResetPeakInfo() {
        PeakInfo info = new PeakInfo(peak, peakTime);
        peak = current;
        peakTime = 0;
        return info;
    }

    public static class PeakInfo {
        private final int peak;

        private final long time;

        public PeakInfo(int peak, long time) {
            this.peak = peak;
            this.time = time;
        }

        public int getPeak() {
            return peak;
        }

        /**
         * Epoch ms when the peak was reached, 0 when it was not raised in this period.
         */
        public long getTime() {
            return time;
        }
    }

    public static class ExceedLimitException extends Exception {
        private static final long serialVersionUID = 1L;

        public ExceedLimitException(String message) {
            super(message);
        }
    }
}
