// Stand-in for the maker's statistics library (not available); only logs the version of the jar.
package com.mivaro.framework.statistics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionStatistics {
    private static Logger logger = LoggerFactory.getLogger(VersionStatistics.class);

    /**
     * Called from static initialisers, so it never throws.
     */
    public static void reportVersion(Class<?> clazz) {
        try {
            Package pkg = clazz.getPackage();
            logger.info("Version of {}: {}.", clazz.getName(), pkg == null ? null : pkg.getSpecificationVersion());
        } catch (Throwable ex) {
            // ignore
        }
    }
}
