// Stand-in for the maker's commons library (not available); epoch ms from System.currentTimeMillis().
package com.mivaro.framework.commons.utils;

public class SystemClock {

    private static final SystemClock INSTANCE = new SystemClock();

    public static SystemClock getInstance() {
        return INSTANCE;
    }

    public long now() {
        return System.currentTimeMillis();
    }
}
