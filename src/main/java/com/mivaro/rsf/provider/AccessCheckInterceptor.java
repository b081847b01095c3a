/*
 * Rejects calls to access-restricted methods unless the caller attaches a consumer name and a mac
 * string equal to the MD5 of the invocation id followed by the access token the repository holds
 * for that service, method and consumer. Unrestricted methods pass without checks. Every failed
 * check throws InvalidAccessException, and the time spent checking is recorded on the request
 * trace.
 */
package com.mivaro.rsf.provider;

import com.mivaro.framework.commons.utils.MD5Utils;
import com.mivaro.rsf.InvalidAccessException;
import com.mivaro.rsf.Invocation;
import com.mivaro.rsf.model.Service;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.statistic.Request;
import com.mivaro.rsf.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Title: 接口访问检测拦截器
 */
public class AccessCheckInterceptor implements RequestInterceptor {
    private static Logger logger = LoggerFactory
            .getLogger(AccessCheckInterceptor.class);

    private Repository repository;

    /**
     * 构建接口访问检测拦截器
     *
     * @param repository
     */
    public AccessCheckInterceptor(Repository repository) {
        this.repository = repository;
    }

    @Override
    public void preHandle(InRequestContext context) throws Exception {
        long startTime = System.currentTimeMillis();
        Invocation invocation = context.getInvocation();
        ServiceKey serviceKey = invocation.getServiceKey();
        Service service = context.getService();
        // Restriction is decided per method id, so other methods of the same service are not
        // checked.
        boolean restricted = service.isAccessRestricted(invocation.getMethodId());
        if (restricted) {
            String consumer = invocation.getAttachment("consumer");
            if (StringUtils.isEmpty(consumer)) {
                throw new InvalidAccessException("Consumer is empty.");
            }
            String mac = invocation.getAttachment("mac");
            if (StringUtils.isEmpty(mac)) {
                throw new InvalidAccessException("Mac is empty.");
            }

            // The token is looked up by service key, method id and consumer, so a consumer with no
            // configured token is rejected here rather than compared against an empty token.
            String accessToken = repository.getAccessToken(serviceKey,
                    invocation.getMethodId(), consumer);
            if (StringUtils.isEmpty(accessToken)) {
                throw new InvalidAccessException("Access token of "
                        + invocation.getServiceMethodId() + " is empty.");
            }
            long t = System.currentTimeMillis();
            // For invocation id "abc" and token "t1" this digests "abct1"; the caller must send
            // exactly the same digest string, letter case included, because the comparison below
            // is byte for byte.
            String expectedMac = MD5Utils.getMD5(invocation.getId() + accessToken);
            long spare = System.currentTimeMillis() - t;
            // A slow digest only logs a warning when it takes over 20 ms; it never rejects the
            // call.
            if (spare > 20) {
                logger.warn("GetMD5 spare " + spare
                        + "ms when check access token of " + invocation.getId());
            }
            if (!MessageDigest.isEqual(expectedMac.getBytes(StandardCharsets.UTF_8),
                    mac.getBytes(StandardCharsets.UTF_8))) {
                throw new InvalidAccessException("Invalid mac.");
            }
        }
        // Reached only when no check threw, so rejected requests record no access-check cost.
        Request request = context.getRequestTrace();
        request.setCheckAccessCost(System.currentTimeMillis() - startTime);
    }

    @Override
    public void onCompletion(InRequestContext context, Object result,
                             Throwable ex) throws Exception {

    }
}
