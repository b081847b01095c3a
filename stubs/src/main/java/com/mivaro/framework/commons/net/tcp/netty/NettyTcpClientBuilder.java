// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.tcp.netty;

import com.mivaro.framework.commons.net.NetException;
import com.mivaro.framework.commons.net.tcp.TcpClient;
import com.mivaro.framework.commons.net.tcp.TcpClientBuilder;
import com.mivaro.framework.commons.net.tcp.TcpCoder;
import com.mivaro.framework.commons.net.tcp.TcpConnectionListener;
import com.mivaro.framework.commons.net.tcp.TcpIdleListener;
import com.mivaro.framework.commons.net.tcp.TcpMessageHandler;

import io.netty.channel.EventLoopGroup;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Settings are volatile: they may be changed while other threads copy the builder. The event loop group
 * belongs to the caller.
 */
public class NettyTcpClientBuilder implements TcpClientBuilder {

    static final int DEFAULT_MAX_FRAME_LENGTH = 16 * 1024 * 1024;

    volatile EventLoopGroup group;
    volatile String host;
    volatile int port;
    volatile int connectTimeout = 5000;
    volatile int readerIdle;
    volatile int writerIdle;
    volatile int maxFrameLength = DEFAULT_MAX_FRAME_LENGTH;
    final List<TcpCoder> coders = new CopyOnWriteArrayList<TcpCoder>();
    final List<TcpMessageHandler> handlers = new CopyOnWriteArrayList<TcpMessageHandler>();
    final List<TcpIdleListener> idleListeners = new CopyOnWriteArrayList<TcpIdleListener>();
    final List<TcpConnectionListener> inactiveListeners = new CopyOnWriteArrayList<TcpConnectionListener>();

    public NettyTcpClientBuilder eventLoopGroup(EventLoopGroup group) {
        this.group = group;
        return this;
    }

    @Override
    public TcpClientBuilder copy() {
        NettyTcpClientBuilder b = new NettyTcpClientBuilder();
        b.group = group;
        b.host = host;
        b.port = port;
        b.connectTimeout = connectTimeout;
        b.readerIdle = readerIdle;
        b.writerIdle = writerIdle;
        b.maxFrameLength = maxFrameLength;
        b.coders.addAll(coders);
        b.handlers.addAll(handlers);
        b.idleListeners.addAll(idleListeners);
        b.inactiveListeners.addAll(inactiveListeners);
        return b;
    }

    @Override
    public TcpClientBuilder addMessageHandler(TcpMessageHandler... handlers) {
        this.handlers.addAll(Arrays.asList(handlers));
        return this;
    }

    @Override
    public TcpClientBuilder addCoder(TcpCoder... coders) {
        this.coders.addAll(Arrays.asList(coders));
        return this;
    }

    @Override
    public TcpClientBuilder maxFrameLength(int bytes) {
        this.maxFrameLength = bytes;
        return this;
    }

    @Override
    public TcpClientBuilder connectTimeout(int millis) {
        this.connectTimeout = millis;
        return this;
    }

    @Override
    public TcpClientBuilder readerIdle(int seconds) {
        this.readerIdle = seconds;
        return this;
    }

    @Override
    public TcpClientBuilder writerIdle(int seconds) {
        this.writerIdle = seconds;
        return this;
    }

    @Override
    public TcpClientBuilder host(String host) {
        this.host = host;
        return this;
    }

    @Override
    public TcpClientBuilder port(int port) {
        this.port = port;
        return this;
    }

    @Override
    public TcpClientBuilder addEventListener(TcpIdleListener... listeners) {
        this.idleListeners.addAll(Arrays.asList(listeners));
        return this;
    }

    @Override
    public TcpClientBuilder addInactiveListener(TcpConnectionListener listener) {
        this.inactiveListeners.add(listener);
        return this;
    }

    @Override
    public TcpClient build() {
        if (group == null) {
            throw new NetException("No event loop group set.");
        }
        // The client keeps a snapshot, so later changes to this builder do not reach it.
        return new NettyTcpClient((NettyTcpClientBuilder) copy());
    }
}
