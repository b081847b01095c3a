// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.udp.netty;

import com.mivaro.framework.commons.net.udp.UdpByteBuffer;
import com.mivaro.framework.commons.net.udp.UdpCoder;
import com.mivaro.framework.commons.net.udp.UdpConnection;
import com.mivaro.framework.commons.net.udp.UdpIdleListener;
import com.mivaro.framework.commons.net.udp.UdpMessageHandler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes by the code byte and hands the message to the handler registered for its class. client is
 * null on a server, where each datagram's sender becomes the connection.
 */
class NettyUdpHandler extends SimpleChannelInboundHandler<DatagramPacket> {

    private static Logger logger = LoggerFactory.getLogger(NettyUdpHandler.class);

    private final List<UdpCoder> coders;
    private final List<UdpMessageHandler> handlers;
    private final NettyUdpClient client;
    private final List<UdpIdleListener> idleListeners;

    NettyUdpHandler(List<UdpCoder> coders, List<UdpMessageHandler> handlers, NettyUdpClient client,
                    List<UdpIdleListener> idleListeners) {
        this.coders = coders;
        this.handlers = handlers;
        this.client = client;
        this.idleListeners = idleListeners;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) {
        UdpConnection conn = client != null ? client
                : new NettyUdpConnection(ctx.channel(), packet.sender(), coders);
        Object message = null;
        try {
            ByteBuf in = packet.content();
            byte code = in.readByte();
            for (UdpCoder c : coders) {
                if (c.getCode() == code) {
                    message = c.decode(new UdpByteBuffer(in));
                    break;
                }
            }
        } catch (Throwable t) {
            logger.error("Decode fail on " + conn, t);
        }
        if (message == null) {
            return;
        }
        UdpMessageHandler handler = null;
        for (UdpMessageHandler h : handlers) {
            if (h.getMessageClass() == message.getClass()
                    || (handler == null && h.getMessageClass().isAssignableFrom(message.getClass()))) {
                handler = h;
            }
        }
        if (handler == null) {
            logger.warn("No handler for {} on {}.", message.getClass().getName(), conn);
            return;
        }
        try {
            handler.handle(conn, message);
        } catch (Throwable t) {
            logger.error("Handler fail on " + conn, t);
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (!(evt instanceof IdleStateEvent) || client == null) {
            ctx.fireUserEventTriggered(evt);
            return;
        }
        int idleType = ((IdleStateEvent) evt).state().ordinal();
        for (UdpIdleListener l : idleListeners) {
            try {
                l.idleTriggered(client, idleType);
            } catch (Throwable t) {
                logger.error("Idle listener fail on " + client, t);
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logger.warn("Exception on udp channel " + ctx.channel(), cause);
    }
}
