package com.mivaro.rsf.support;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * Captures what a logback logger writes, to check and wait for log lines.
 */
public final class Logs {

    private Logs() {
    }

    /** Attaches a list appender to the named logback logger. */
    public static ListAppender<ILoggingEvent> capture(String loggerName) {
        ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();
        appender.start();
        ((Logger) LoggerFactory.getLogger(loggerName)).addAppender(appender);
        return appender;
    }

    /** Formatted messages of the appender that contain part. */
    public static List<String> messages(ListAppender<ILoggingEvent> appender, String part) {
        List<ILoggingEvent> events;
        synchronized (appender) {
            events = new ArrayList<ILoggingEvent>(appender.list);
        }
        List<String> result = new ArrayList<String>();
        for (ILoggingEvent event : events) {
            if (event.getFormattedMessage().contains(part)) {
                result.add(event.getFormattedMessage());
            }
        }
        return result;
    }

    /** True once the appender holds a message containing part. */
    public static Callable<Boolean> logged(final ListAppender<ILoggingEvent> appender, final String part) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !messages(appender, part).isEmpty();
            }
        };
    }
}
