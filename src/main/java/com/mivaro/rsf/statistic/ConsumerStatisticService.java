/*
 * Declares consumer-side span sampling, span logging and statistics, per-request logging, and
 * shutdown.
 */
package com.mivaro.rsf.statistic;

public interface ConsumerStatisticService {

    public abstract boolean sample(Span span);

    public abstract void logAndStatSpan(Span span);

    public abstract void logRequestAtConsumer(String spanId, int index, Request request);

    public abstract void shutdown();

}
