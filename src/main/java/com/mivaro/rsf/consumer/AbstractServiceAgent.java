/*
 * Base consumer-side agent for one service key: every invoke, invokeWithCallback and asyncInvoke
 * overload funnels into a four-argument form that fills in argument types, builds an Invocation
 * through makeInvocation and passes it to the Executor the subclass supplies. The three styles
 * differ only in the Executor call they make. Synchronous invoke unwraps the result and normalizes
 * exceptions, the callback form returns nothing, and the async form returns the Executor's Future.
 * makeInvocation drains the calling thread's consumer-side attachments, so a set of attachments
 * goes out with one invocation only.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.Attachments;
import com.mivaro.rsf.Invocation;
import com.mivaro.rsf.InvocationImpl;
import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.ServiceException;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.util.InvocationIdUtils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractServiceAgent implements ServiceAgent {

    protected Logger logger = LoggerFactory.getLogger(getClass());

    protected ServiceKey serviceKey;

    protected AbstractServiceAgent(ServiceKey serviceKey) {
        this.serviceKey = serviceKey;
    }

    /**
     * Fetched on every call after the invocation is built; in invoke a failure here is wrapped as
     * RSFException, while the callback and async forms let it propagate as is.
     */
    protected abstract Executor getExecutor();

    @Override
    public String getContract() {
        return this.serviceKey.getContract();
    }

    @Override
    public String getImplCode() {
        return this.serviceKey.getImplCode();
    }

    @Override
    public Object invoke(String method, Object[] args) throws ServiceException, RSFException {
        // getArgTypes runs before anything else, so a null element in args throws
        // IllegalArgumentException before any invocation is built.
        return invoke(method, args, getArgTypes(args), null);
    }

    @Override
    public Object invoke(String method, Object[] args, Class[] argTypes) throws ServiceException, RSFException {
        // A null argTypes means the types are inferred from runtime classes; when args is also
        // null, the types stay null.
        if (argTypes == null) {
            argTypes = getArgTypes(args);
        }
        return invoke(method, args, argTypes, null);
    }

    @Override
    public Object invoke(String method, Object[] args, Options options) throws ServiceException, RSFException {
        return invoke(method, args, getArgTypes(args), options);
    }

    @Override
    public Object invoke(String method, Object[] args, Class[] argTypes, Options options) throws ServiceException, RSFException {
        if (argTypes == null) {
            argTypes = getArgTypes(args);
        }
        // Attachments are taken and cleared here, before the try, so they are gone even if the
        // executor call then fails.
        Invocation invocation = makeInvocation(method, args, argTypes);
        try {
            // 创建发起调用的 Executor.
            Executor executor = getExecutor();
            // Whatever recreate() throws is sorted by the two catch blocks below.
            return executor.invoke(invocation, options).recreate();
        } catch (ServiceException ex) {
            throw ex;
        } catch (Throwable ex) {
            // Any other Throwable, Errors and checked exceptions included, leaves as an
            // RSFException: existing RSFExceptions keep their subtype and retryable flag, and
            // anything else is wrapped as non-retryable.
            throw ex instanceof RSFException ? ((RSFException) ex) : new RSFException(ex);
        }
    }

    @Override
    public void invokeWithCallback(String method, Object[] args, Callback callback) throws RSFException {
        invokeWithCallback(method, args, getArgTypes(args), callback, null);
    }

    @Override
    public void invokeWithCallback(String method, Object[] args, Class[] argTypes, Callback callback) throws RSFException {
        if (argTypes == null) {
            argTypes = getArgTypes(args);
        }
        invokeWithCallback(method, args, argTypes, callback, null);
    }

    @Override
    public void invokeWithCallback(String method, Object[] args, Callback callback, Options options) throws RSFException {
        invokeWithCallback(method, args, getArgTypes(args), callback, options);
    }

    @Override
    public void invokeWithCallback(String method, Object[] args, Class[] argTypes, Callback callback, Options options) throws RSFException {
        if (argTypes == null) {
            argTypes = getArgTypes(args);
        }
        Invocation invocation = makeInvocation(method, args, argTypes);
        Executor executor = getExecutor();
        // Nothing is caught here, so a failure while building the invocation or getting the
        // Executor reaches the caller unwrapped.
        executor.invoke(invocation, options, callback);
    }

    @Override
    public Future asyncInvoke(String method, Object[] args) throws RSFException {
        return asyncInvoke(method, args, getArgTypes(args), null);
    }

    @Override
    public Future asyncInvoke(String method, Object[] args, Class[] argTypes) throws RSFException {
        if (argTypes == null) {
            argTypes = getArgTypes(args);
        }
        return asyncInvoke(method, args, argTypes, null);
    }

    @Override
    public Future asyncInvoke(String method, Object[] args, Options options) throws RSFException {
        return asyncInvoke(method, args, getArgTypes(args), options);
    }

    @Override
    public Future asyncInvoke(String method, Object[] args, Class[] argTypes, Options options) throws RSFException {
        if (argTypes == null) {
            argTypes = getArgTypes(args);
        }

        // 创建一个Invocation.
        Invocation invocation = makeInvocation(method, args, argTypes);

        // 创建发起调用的 Executor.
        Executor executor = getExecutor();
        return executor.asyncInvoke(invocation, options);
    }

    protected Invocation makeInvocation(final String method, final Object[] args, final Class[] argTypes) {
        // The try exists for its finally, which clears consumer-side attachments even when
        // building fails, so they cannot leak into the thread's next call.
        try {
            Class[] _argTypes = argTypes == null ? getArgTypes(args) : argTypes;

            // create the invocation with a new id and copy consumer side attachments into it
            String invocationId = InvocationIdUtils.nextId();
            Invocation invocation = new InvocationImpl(invocationId, this.serviceKey.getContract(), this.serviceKey.getImplCode(), method, _argTypes,
                    args);

            // getAllAtC hands back the thread's own map, or null after a clean, so entries are
            // copied into the invocation before the finally clears it.
            Map<String, String> allAttachments = Attachments.getAllAtC();
            if (allAttachments != null) {
                for (Map.Entry<String, String> att : allAttachments.entrySet()) {
                    invocation.setAttachment(att.getKey(), att.getValue());
                }
            }
            return invocation;
        } finally {
            // Clean.
            Attachments.cleanAtC();
        }
    }

    /**
     * Maps each argument to its runtime class; for example, args {"a", 1} give {String.class,
     * Integer.class}, so a primitive or interface parameter is seen as its boxed or concrete
     * class. A null array gives null, while a null element throws.
     */
    protected Class[] getArgTypes(final Object[] args) {
        if (args == null) {
            return null;
        }

        Class[] argTypes = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg != null) {
                argTypes[i] = arg.getClass();
            } else {
                throw new IllegalArgumentException("Argument can not be null.");
            }
        }
        return argTypes;
    }
}
