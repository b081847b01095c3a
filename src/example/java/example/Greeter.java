/*
 * Declares the remote contract the example provider publishes and the consumer calls; its
 * annotations carry per-method call settings.
 */
package example;

import com.mivaro.rsf.provider.annotation.Contract;
import com.mivaro.rsf.provider.annotation.Method;

/**
 * The example's service contract.
 */
@Contract(name = "Greeter", internal = false, description = "Example service")
public interface Greeter {

    @Method(idempotent = true, timeout = 3000L, retryTimes = 1, description = "Says hello")
    String hello(String name);
}
