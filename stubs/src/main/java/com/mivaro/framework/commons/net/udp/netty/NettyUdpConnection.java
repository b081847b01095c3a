// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.udp.netty;

import com.mivaro.framework.commons.net.CoderException;
import com.mivaro.framework.commons.net.udp.UdpByteBuffer;
import com.mivaro.framework.commons.net.udp.UdpCoder;
import com.mivaro.framework.commons.net.udp.UdpConnection;
import com.mivaro.framework.commons.net.udp.UdpConnectionFuture;
import com.mivaro.framework.commons.net.udp.UdpConnectionListener;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends datagrams [byte code][payload] to one address; on a server it stands for the sender.
 */
class NettyUdpConnection implements UdpConnection {

    private static Logger logger = LoggerFactory.getLogger(NettyUdpConnection.class);

    protected volatile Channel channel;
    protected final InetSocketAddress remote;
    protected final List<UdpCoder> coders;

    NettyUdpConnection(Channel channel, InetSocketAddress remote, List<UdpCoder> coders) {
        this.channel = channel;
        this.remote = remote;
        this.coders = coders;
    }

    @Override
    public void write(Object msg) {
        write(msg, null);
    }

    @Override
    public void write(Object msg, final UdpConnectionListener listener) {
        Channel ch = this.channel;
        if (ch == null) {
            notify(listener, false);
            return;
        }
        ByteBuf buf = ch.alloc().ioBuffer();
        try {
            UdpCoder coder = null;
            for (UdpCoder c : coders) {
                if (c.getMessageClass() == msg.getClass()) {
                    coder = c;
                    break;
                }
            }
            if (coder == null) {
                throw new CoderException("No coder for " + msg.getClass().getName());
            }
            buf.writeByte(coder.getCode());
            coder.encode(msg, new UdpByteBuffer(buf));
        } catch (Throwable t) {
            buf.release();
            logger.error("Encode fail on " + this, t);
            notify(listener, false);
            return;
        }
        ChannelFuture f = ch.writeAndFlush(new DatagramPacket(buf, remote));
        if (listener != null) {
            f.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) {
                    NettyUdpConnection.this.notify(listener, future.isSuccess());
                }
            });
        }
    }

    void notify(UdpConnectionListener listener, final boolean success) {
        if (listener == null) {
            return;
        }
        try {
            listener.complete(new UdpConnectionFuture() {
                @Override
                public boolean isSuccess() {
                    return success;
                }

                @Override
                public UdpConnection connection() {
                    return NettyUdpConnection.this;
                }
            });
        } catch (Throwable t) {
            logger.error("Listener fail on " + this, t);
        }
    }

    @Override
    public String toString() {
        Channel ch = this.channel;
        return "[" + (ch == null ? "" : ch.localAddress()) + " -> " + remote + "]";
    }
}
