// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.tcp.netty;

import com.mivaro.framework.commons.net.CoderException;
import com.mivaro.framework.commons.net.tcp.TcpByteBuffer;
import com.mivaro.framework.commons.net.tcp.TcpCoder;
import com.mivaro.framework.commons.net.tcp.TcpConnectionListener;
import com.mivaro.framework.commons.net.tcp.TcpIdleListener;
import com.mivaro.framework.commons.net.tcp.TcpMessageHandler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Frame: [int32 length][byte code][payload]. Encodes by the message's class, decodes by the code byte and
 * hands the message to the handler registered for its class.
 */
class NettyTcpHandler extends ChannelDuplexHandler {

    private static Logger logger = LoggerFactory.getLogger(NettyTcpHandler.class);

    private final NettyTcpConnection connection;
    private final List<TcpCoder> coders;
    private final List<TcpMessageHandler> handlers;
    private final int maxFrameLength;
    private final List<TcpIdleListener> idleListeners;
    private final List<TcpConnectionListener> inactiveListeners;

    private NettyTcpHandler(NettyTcpConnection connection, List<TcpCoder> coders,
                            List<TcpMessageHandler> handlers, int maxFrameLength,
                            List<TcpIdleListener> idleListeners, List<TcpConnectionListener> inactiveListeners) {
        this.connection = connection;
        this.coders = coders;
        this.handlers = handlers;
        this.maxFrameLength = maxFrameLength;
        this.idleListeners = idleListeners;
        this.inactiveListeners = inactiveListeners;
    }

    static void init(Channel ch, NettyTcpConnection connection, List<TcpCoder> coders,
                     List<TcpMessageHandler> handlers, int maxFrameLength, int readerIdle, int writerIdle,
                     List<TcpIdleListener> idleListeners, List<TcpConnectionListener> inactiveListeners) {
        if (readerIdle > 0 || writerIdle > 0) {
            ch.pipeline().addLast(new IdleStateHandler(readerIdle, writerIdle, 0, TimeUnit.SECONDS));
        }
        ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(maxFrameLength, 0, 4, 0, 4));
        ch.pipeline().addLast(new NettyTcpHandler(connection, coders, handlers, maxFrameLength,
                idleListeners, inactiveListeners));
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        TcpCoder coder = null;
        for (TcpCoder c : coders) {
            if (c.getMessageClass() == msg.getClass()) {
                coder = c;
                break;
            }
        }
        if (coder == null) {
            promise.setFailure(new CoderException("No coder for " + msg.getClass().getName()));
            return;
        }
        ByteBuf buf = ctx.alloc().ioBuffer();
        try {
            buf.writeInt(0);
            buf.writeByte(coder.getCode());
            coder.encode(connection, msg, new TcpByteBuffer(buf));
            if (buf.readableBytes() > maxFrameLength) {
                throw new CoderException("Frame of " + buf.readableBytes() + " bytes exceeds " + maxFrameLength);
            }
            buf.setInt(0, buf.readableBytes() - 4);
        } catch (Throwable t) {
            buf.release();
            promise.setFailure(t instanceof CoderException ? t
                    : new CoderException("Encode fail: " + msg.getClass().getName(), t));
            return;
        }
        ctx.write(buf, promise);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        ByteBuf frame = (ByteBuf) msg;
        Object message = null;
        try {
            connection.lastReadTime = System.currentTimeMillis();
            byte code = frame.readByte();
            TcpCoder coder = null;
            for (TcpCoder c : coders) {
                if (c.getCode() == code) {
                    coder = c;
                    break;
                }
            }
            if (coder == null) {
                logger.warn("No coder for code {} on {}, frame dropped.", code, connection);
            } else {
                message = coder.decode(connection, new TcpByteBuffer(frame));
            }
        } catch (Throwable t) {
            logger.error("Decode fail on " + connection, t);
        } finally {
            frame.release();
        }
        if (message == null) {
            return;
        }
        TcpMessageHandler handler = findHandler(message.getClass());
        if (handler == null) {
            logger.warn("No handler for {} on {}.", message.getClass().getName(), connection);
            return;
        }
        try {
            handler.handle(connection, message);
        } catch (Throwable t) {
            logger.error("Handler fail on " + connection, t);
        }
    }

    private TcpMessageHandler findHandler(Class<?> type) {
        for (TcpMessageHandler h : handlers) {
            if (h.getMessageClass() == type) {
                return h;
            }
        }
        for (TcpMessageHandler h : handlers) {
            if (h.getMessageClass().isAssignableFrom(type)) {
                return h;
            }
        }
        return null;
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (!(evt instanceof IdleStateEvent)) {
            ctx.fireUserEventTriggered(evt);
            return;
        }
        // IdleState order: READER_IDLE 0, WRITER_IDLE 1, ALL_IDLE 2.
        int idleType = ((IdleStateEvent) evt).state().ordinal();
        for (TcpIdleListener l : idleListeners) {
            try {
                l.idleTriggered(connection, idleType);
            } catch (Throwable t) {
                logger.error("Idle listener fail on " + connection, t);
            }
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        if (inactiveListeners != null) {
            for (TcpConnectionListener l : inactiveListeners) {
                connection.notify(l, true, null);
            }
        }
        ctx.fireChannelInactive();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logger.warn("Exception on " + connection, cause);
    }
}
