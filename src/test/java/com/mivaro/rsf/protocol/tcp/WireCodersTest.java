/*
 * Round-trips invocations and results through the Hessian, Kryo and FastJson coder pairs. For each
 * pair, it wraps an invocation in the invocation coder's own message class, encodes it into a
 * Netty buffer and decodes it from the same buffer. It then checks the id, method, types,
 * arguments, attachments, timeout and retries. The same is done with the result coder for a value
 * result and for a failed result, whose ServiceException and cause must survive. Message classes
 * are found by reflection from each coder, so one loop serves all three pairs.
 */
package com.mivaro.rsf.protocol.tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivaro.framework.commons.net.tcp.TcpByteBuffer;
import com.mivaro.framework.commons.net.tcp.TcpCoder;
import com.mivaro.rsf.Invocation;
import com.mivaro.rsf.InvocationImpl;
import com.mivaro.rsf.Result;
import com.mivaro.rsf.ResultImpl;
import com.mivaro.rsf.ServiceException;
import com.mivaro.rsf.serialization.SerializerFactory;
import com.mivaro.rsf.util.InvocationIdUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.junit.Test;

/**
 * J26: invocations and results survive each serialization's coder pair, as the TCP frames carry them.
 */
public class WireCodersTest {

    @Test
    public void invocationAndResultSurviveEveryWireSerialization() throws Throwable {
        // One factory is shared by all six coders.
        SerializerFactory factory = new SerializerFactory();
        // {invocation coder, result coder} per serialization, as ProviderServerImpl registers them
        TcpCoder[][] kinds = {
                {new HessianInvocationMsgCoder(factory), new HessianResultCoder(factory)},
                {new KryoInvocationMsgCoder(factory), new KryoResultCoder(factory)},
                {new FastJsonInvocationMsgCoder(factory), new FastJsonResultCoder(factory)}};
        for (TcpCoder[] kind : kinds) {
            // The invocation coder's class name labels each assertion with the serialization under
            // test.
            String name = kind[0].getClass().getSimpleName();

            InvocationImpl invocation = new InvocationImpl(InvocationIdUtils.nextId(), "example.Greeter", "v1",
                    "greet", new Class[]{String.class, int.class}, new Object[]{"RSF", 3});
            invocation.setAttachment("consumer", "rsf-test");
            invocation.setRequestTimeout(3000L);
            invocation.setRetryTimes(2);
            // The message class is built through its constructor that takes an InvocationMsg, here
            // with index 1, which the decoded message must carry back.
            Object msg = kind[0].getMessageClass().getConstructor(InvocationMsg.class)
                    .newInstance(new InvocationMsg(invocation, 1));
            InvocationMsg decoded = (InvocationMsg) roundTrip(kind[0], msg);
            Invocation got = decoded.invocation;
            assertEquals(name, 1, decoded.index);
            assertEquals(name, invocation.getId(), got.getId());
            assertEquals(name, invocation.getServiceMethodId(), got.getServiceMethodId());
            // makeParameterTypes rebuilds the types, including the primitive int.
            assertArrayEquals(name, new Class[]{String.class, int.class}, got.makeParameterTypes());
            assertArrayEquals(name, new Object[]{"RSF", 3}, got.getArguments());
            assertEquals(name, "rsf-test", got.getAttachment("consumer"));
            // the provider answers in the codec the request came in
            assertEquals(name, String.valueOf(kind[0].getCode()), got.getAttachment("RSF_MSG_CODE"));
            assertEquals(name, 3000L, got.getRequestTimeout());
            assertEquals(name, 2, got.getRetryTimes());
            // The invocation was never marked idempotent, so the decoded one must not be either.
            assertFalse(name, got.isIdempotent());

            ResultImpl value = new ResultImpl(invocation.getId(), "Hello, RSF!", null);
            // The index set here must come back in the decoded result.
            value.setIndex(1);
            value.setAttachment("execute_host", "127.0.0.1");
            Result gotValue = (Result) roundTrip(kind[1], resultMsg(kind[1], value));
            assertEquals(name, invocation.getId(), gotValue.getId());
            assertEquals(name, 1, gotValue.getIndex());
            assertEquals(name, "Hello, RSF!", gotValue.recreate());
            assertEquals(name, "127.0.0.1", gotValue.getAttachment("execute_host"));

            // A failed result carries no value; its exception wraps an IllegalArgumentException
            // whose type and message are checked after decoding.
            ResultImpl failed = new ResultImpl(invocation.getId(), null,
                    new ServiceException("bad name", new IllegalArgumentException("bad name")));
            Throwable ex = ((Result) roundTrip(kind[1], resultMsg(kind[1], failed))).getException();
            assertTrue(name + ": " + ex, ex instanceof ServiceException);
            assertTrue(name + ": " + ex.getCause(), ex.getCause() instanceof IllegalArgumentException);
            assertEquals(name, "bad name", ex.getCause().getMessage());
        }
    }

    private static Object resultMsg(TcpCoder coder, Result result) throws Exception {
        // Result message classes are built through a constructor that takes a Result.
        return coder.getMessageClass().getConstructor(Result.class).newInstance(result);
    }

    /**
     * Encodes into a fresh buffer and decodes from the same one, so the decoder reads exactly the
     * bytes just written; the channel context is passed as null. A null decode fails with the
     * coder's name.
     */
    private static Object roundTrip(TcpCoder coder, Object msg) throws Exception {
        ByteBuf buf = Unpooled.buffer();
        coder.encode(null, msg, new TcpByteBuffer(buf));
        Object decoded = coder.decode(null, new TcpByteBuffer(buf));
        assertTrue(coder.getClass().getSimpleName() + " decoded null", decoded != null);
        return decoded;
    }
}
