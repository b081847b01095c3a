/*
 * Checks that a GlobalConfig built from /scm.properties returns the property a from the rsf.global
 * entry set through TestHosts, and that it later returns the new value once that entry changes.
 */
package com.mivaro.rsf.util;

import static org.junit.Assert.assertEquals;

import com.mivaro.framework.scm.client.SCMClientFactory;
import com.mivaro.framework.scm.client.SCMConfiguration;
import com.mivaro.rsf.support.TestHosts;

import java.util.concurrent.Callable;

import org.junit.Test;

public class GlobalConfigTest {

    @Test
    public void picksUpChangeOfRsfGlobal() throws Exception {
        TestHosts.setGlobalConfig("rsf.global", "a=1\n");
        final GlobalConfig config = new GlobalConfig(SCMConfiguration.getInstance("/scm.properties"),
                SCMClientFactory.getSCMClient("/scm.properties"));
        // The first value is read right after the entry is set, with no wait.
        assertEquals("1", config.parseProperties().getProperty("a"));

        TestHosts.setGlobalConfig("rsf.global", "a=2\n");
        // The changed value need not be seen at once, so this read goes through TestHosts.await
        // with a condition instead of a plain assert.
        TestHosts.await("a=2", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "2".equals(config.parseProperties().getProperty("a"));
            }
        });
    }
}
