/*
 * Holds the failures of a retried call in a sorted map keyed by integer, and reports whether any
 * of them was a ResourceBusyException.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.provider.ResourceBusyException;

import java.util.TreeMap;

public class ExceedRetryLimitException extends RSFException {

    private static final long serialVersionUID = -6980043437448215825L;

    private TreeMap<Integer, Throwable> exceptions = new TreeMap<Integer, Throwable>();

    public ExceedRetryLimitException() {
    }

    /**
     * Stores the given map as is, so it may be null.
     */
    public ExceedRetryLimitException(TreeMap<Integer, Throwable> exceptions) {
        this.exceptions = exceptions;
    }

    public TreeMap<Integer, Throwable> getExceptions() {
        return exceptions;
    }

    /**
     * Returns false for a null or empty map, and true at the first ResourceBusyException found.
     * For example, {0: timeout, 1: ResourceBusyException} gives true.
     */
    public boolean exceedConcurrencyThreshold() {
        if(exceptions == null || exceptions.isEmpty()) {
            return false;
        }
        for (Throwable th : exceptions.values()) {
            if (th instanceof ResourceBusyException) {
                return true;
            }
        }
        return false;
    }

}
