/*
 * Checks DupInvokeChecker against the per-JVM Redis. An invocation with a 3000 ms timeout and two
 * retries passes its check at attempt index 0. A second check of the same invocation at index 1
 * must fail with ReqExecutedException naming attempt 0. A fresh invocation whose id carries a
 * creation time 70 s in the past must be rejected with IgnoredReqException.
 */
package com.mivaro.rsf.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.mivaro.rsf.IgnoredReqException;
import com.mivaro.rsf.InvocationImpl;
import com.mivaro.rsf.ReqExecutedException;
import com.mivaro.rsf.model.Service;
import com.mivaro.rsf.support.RedisHost;
import com.mivaro.rsf.support.TestHosts;
import com.mivaro.rsf.util.InvocationIdUtils;

import org.junit.Test;

/**
 * Issue 6: only the first attempt of a retryable, non-idempotent invocation runs; the shard list comes
 * from the sedis global config named by dupInvokeCheckerSedisScmPath.
 */
public class DupInvokeCheckerTest {

    @Test
    public void secondExecutionOfSameInvocationIsRefused() {
        TestHosts.setGlobalConfig("rsf.dupInvokeChecker", "hosts=" + RedisHost.hostPort() + "\n");
        DupInvokeChecker checker = new DupInvokeChecker(new Configuration() {
            @Override
            public boolean connectWithRepository() {
                return false;
            }

            @Override
            public String getLocalConfigServiceDefaultCommu() {
                return null;
            }

            @Override
            public String getDupInvokeCheckerSedisScmPath() {
                return "rsf.dupInvokeChecker";
            }

            @Override
            public boolean registerService(Service configService) {
                return false;
            }
        });
        try {
            InvocationImpl invocation = new InvocationImpl(InvocationIdUtils.nextId(), "example.Greeter", "v1",
                    "pay", new Class[]{String.class}, new Object[]{"order-1"});
            invocation.setRequestTimeout(3000L);
            invocation.setRetryTimes(2);

            // The first attempt of a fresh id is expected to pass without throwing.
            checker.check(invocation, 0);
            try {
                checker.check(invocation, 1);
                fail("Retry of an executed non-idempotent invocation passed.");
            } catch (ReqExecutedException ex) {
                // The index reported is the attempt that ran first, the 0 passed above.
                assertEquals(0, ex.getExecutedReqIndex());
            }

            // a request older than timeout * (retries + 1) + 60 s is ignored
            String id = InvocationIdUtils.nextId();
            // Keeps the id's suffix from the first '-' and moves its creation time back 70000 ms.
            // The limit is 3000 * (2 + 1) + 60000 = 69000 ms, so this request is 1 s past it.
            String oldId = (InvocationIdUtils.getCreateTime(id) - 70000L) + id.substring(id.indexOf('-'));
            InvocationImpl expired = new InvocationImpl(oldId, "example.Greeter", "v1",
                    "pay", new Class[]{String.class}, new Object[]{"order-2"});
            expired.setRequestTimeout(3000L);
            expired.setRetryTimes(2);
            try {
                checker.check(expired, 0);
                fail("An expired request passed.");
            } catch (IgnoredReqException ex) {
                // expected
            }
        } finally {
            // Runs even when an assertion fails, so the checker is always destroyed.
            checker.destroy();
        }
    }
}
