/*
 * Assigns each distinct service-method string a process-wide integer index, dense from zero in
 * first-seen order: "a", "b", then "a" again yield 0, 1, 0. Known strings are looked up without a
 * lock. Only new strings take smLock, and size() is read and the entry inserted while holding it.
 */
package com.mivaro.rsf.consumer;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ServiceMethodIndexer {

    private static ConcurrentMap<String, Integer> serviceMethods =
            new ConcurrentHashMap<String, Integer>();
    private static final Lock smLock = new ReentrantLock();

    public static int getServiceMethodIndex(String serviceMethod) {
        Integer index = serviceMethods.get(serviceMethod);

        if (index != null) {
            return index;
        }

        smLock.lock();
        try {
            index = serviceMethods.size();

            // When another thread added this string between the unlocked get and taking the lock,
            // putIfAbsent returns the index already stored, and that index is used.
            Integer existed = serviceMethods.putIfAbsent(serviceMethod, index);
            if (existed != null) {
                index = existed;
            }

            return index;
        } finally {
            smLock.unlock();
        }
    }

}
