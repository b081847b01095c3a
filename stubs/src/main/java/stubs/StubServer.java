// Stand-in for the stub server behind RSF mock routing (outside this project, not available): publishes
// mock.StubService through ServicePublisher and answers each call from the stub object registered under
// the call's stubImplCode.
package stubs;

import com.mivaro.rsf.mock.StubService;
import com.mivaro.rsf.provider.ServicePublisher;
import com.mivaro.rsf.provider.annotation.Method;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StubService is published under implCode default (mock requests with pHost:pPort call it directly)
 * and under each stubImplCode (mock requests without pHost find it through discovery). Start the
 * server afterwards with ServicePublisher.startServer().
 */
public class StubServer implements StubService {

    private static Logger logger = LoggerFactory.getLogger(StubServer.class);

    // stubImplCode -> stub object implementing the mocked contract
    private final Map<String, Object> stubs = new ConcurrentHashMap<String, Object>();

    public static StubServer publish(Map<String, Object> stubs) {
        StubServer server = new StubServer();
        server.stubs.putAll(stubs);
        ServicePublisher.publishService(StubService.class.getName(), null, server, StubServer.class);
        for (String stubImplCode : stubs.keySet()) {
            ServicePublisher.publishService(StubService.class.getName(), stubImplCode, server, StubServer.class);
        }
        return server;
    }

    // Without a duplicate-check Redis (dupInvokeCheckerSedisScmPath) this server takes no retries.
    @Override
    @Method(idempotent = false, timeout = 1000L, retryTimes = 0, description = "stubService stub")
    public Object invoke(String contract, String implCode, String methodName, Object[] args, Class[] argTypes,
                         String stubImplCode) {
        Object stub = stubs.get(stubImplCode);
        if (stub == null) {
            throw new IllegalArgumentException("No stub " + stubImplCode + " for " + contract + "/" + implCode);
        }
        logger.info("Stub {} answers {}/{}.{}", stubImplCode, contract, implCode, methodName);
        try {
            java.lang.reflect.Method method = stub.getClass().getMethod(methodName, argTypes);
            method.setAccessible(true);
            return method.invoke(stub, args);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Stub " + stubImplCode + " can not answer " + methodName, ex);
        }
    }
}
