/*
 * Builds JDK dynamic proxies for a service's contract interface that forward calls to a
 * ServiceAgent. The hashCode, equals and toString methods declared by Object are answered locally,
 * using identity and the service key. Every other method is forwarded by name, arguments and
 * parameter types. When the agent throws a ServiceException, the proxy rethrows its cause to the
 * caller.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.ServiceException;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.util.ClassUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class JdkProxyFactory implements ProxyFactory {

    public <T> T getProxy(final ServiceAgent serviceAgent) {
        return new ServiceProxy<T>(serviceAgent).getInstance();
    }

    public static class ServiceProxy<T> implements InvocationHandler {

        private final ServiceAgent serviceAgent;

        private final T instance;

        /**
         * Looked up once in the static block so that invoke can compare dispatched methods against
         * them.
         */
        private static Method hashCodeMethod;
        private static Method equalsMethod;
        private static Method toStringMethod;

        static {
            try {
                hashCodeMethod = Object.class.getMethod("hashCode");
                equalsMethod = Object.class.getMethod("equals", Object.class);
                toStringMethod = Object.class.getMethod("toString");
            } catch (NoSuchMethodException e) {
                throw new RSFException(e);
            }
        }

        @SuppressWarnings("unchecked")
        public ServiceProxy(ServiceAgent agent) {
            try {
                this.serviceAgent = agent;

                // The contract is loaded by name; any failure, including a missing class, is
                // wrapped in RSFException.
                Class contract = ClassUtils.forName(serviceAgent.getContract());
                // The proxy is defined in the current thread's context class loader and implements
                // only the contract interface.
                instance = (T) Proxy.newProxyInstance(Thread.currentThread()
                    .getContextClassLoader(), new Class[] { contract }, this);
            } catch (ClassNotFoundException ex) {
                throw new RSFException(ex);
            } catch (Exception ex) {
                throw new RSFException(ex);
            }
        }

        public T getInstance() {
            return instance;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Object methods are handled here and never sent to the remote service.
            if (method.getDeclaringClass() == Object.class) {
                if (method.equals(hashCodeMethod)) {
                    return System.identityHashCode(proxy);
                } else if (method.equals(equalsMethod)) {
                    // Equality is by reference; args[0] always exists because equals takes exactly
                    // one parameter.
                    return (proxy == args[0]);
                } else if (method.equals(toStringMethod)) {
                    return "ServiceProxy-"
                            + ServiceKey.getKeyStr(serviceAgent.getContract(),
                                serviceAgent.getImplCode());
                } else {
                    throw new RSFException("unexpected Object method dispatched: " + method);
                }
            }

            String methodName = method.getName();
            @SuppressWarnings("rawtypes")
            Class[] parameterTypes = method.getParameterTypes();

            try {
                // The parameter types are sent along so overloaded methods with the same name can
                // be told apart.
                return serviceAgent.invoke(methodName, args, parameterTypes);
            } catch (ServiceException ex) {
                throw ex.getCause();
            }
        }
    }
}
