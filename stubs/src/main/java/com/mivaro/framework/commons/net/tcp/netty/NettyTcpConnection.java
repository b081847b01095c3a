// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.tcp.netty;

import com.mivaro.framework.commons.net.NetException;
import com.mivaro.framework.commons.net.tcp.TcpConnection;
import com.mivaro.framework.commons.net.tcp.TcpConnectionFuture;
import com.mivaro.framework.commons.net.tcp.TcpConnectionListener;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection over one channel; the server side uses it as is, the client extends it.
 */
class NettyTcpConnection implements TcpConnection {

    private static Logger logger = LoggerFactory.getLogger(NettyTcpConnection.class);

    protected volatile Channel channel;

    volatile long lastReadTime = System.currentTimeMillis();

    NettyTcpConnection(Channel channel) {
        this.channel = channel;
    }

    @Override
    public void write(Object msg) {
        write(msg, null);
    }

    @Override
    public void write(Object msg, final TcpConnectionListener listener) {
        Channel ch = this.channel;
        if (ch == null) {
            notify(listener, false, new NetException("Not connected: " + this));
            return;
        }
        // The handler in the pipeline encodes; an encode failure fails the future with CoderException.
        ChannelFuture f = ch.writeAndFlush(msg);
        if (listener != null) {
            f.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) {
                    NettyTcpConnection.this.notify(listener, future.isSuccess(), future.cause());
                }
            });
        }
    }

    @Override
    public void close() {
        Channel ch = this.channel;
        if (ch != null) {
            ch.close();
        }
    }

    @Override
    public long getLastReadTime() {
        return lastReadTime;
    }

    void notify(TcpConnectionListener listener, boolean success, Throwable cause) {
        if (listener == null) {
            return;
        }
        try {
            listener.complete(new Future(this, success, cause));
        } catch (Throwable t) {
            logger.error("Listener fail on " + this, t);
        }
    }

    @Override
    public String toString() {
        Channel ch = this.channel;
        return ch == null ? "[not connected]" : "[" + ch.localAddress() + " -> " + ch.remoteAddress() + "]";
    }

    private static class Future implements TcpConnectionFuture {

        private final TcpConnection connection;
        private final boolean success;
        private final Throwable cause;

        Future(TcpConnection connection, boolean success, Throwable cause) {
            this.connection = connection;
            this.success = success;
            this.cause = cause;
        }

        @Override
        public boolean isSuccess() {
            return success;
        }

        @Override
        public Throwable cause() {
            return cause;
        }

        @Override
        public TcpConnection connection() {
            return connection;
        }
    }
}
