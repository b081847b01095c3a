// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.udp.netty;

import com.mivaro.framework.commons.net.NetException;
import com.mivaro.framework.commons.net.udp.UdpClient;
import com.mivaro.framework.commons.net.udp.UdpClientBuilder;
import com.mivaro.framework.commons.net.udp.UdpCoder;
import com.mivaro.framework.commons.net.udp.UdpConnectionListener;
import com.mivaro.framework.commons.net.udp.UdpIdleListener;
import com.mivaro.framework.commons.net.udp.UdpMessageHandler;

import io.netty.channel.EventLoopGroup;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The event loop group belongs to the caller.
 */
public class NettyUdpClientBuilder implements UdpClientBuilder {

    volatile EventLoopGroup group;
    volatile String host;
    volatile int port;
    volatile int readerIdle;
    final List<UdpCoder> coders = new CopyOnWriteArrayList<UdpCoder>();
    final List<UdpMessageHandler> handlers = new CopyOnWriteArrayList<UdpMessageHandler>();
    final List<UdpIdleListener> idleListeners = new CopyOnWriteArrayList<UdpIdleListener>();
    final List<UdpConnectionListener> closeListeners = new CopyOnWriteArrayList<UdpConnectionListener>();

    public NettyUdpClientBuilder eventLoopGroup(EventLoopGroup group) {
        this.group = group;
        return this;
    }

    @Override
    public UdpClientBuilder copy() {
        NettyUdpClientBuilder b = new NettyUdpClientBuilder();
        b.group = group;
        b.host = host;
        b.port = port;
        b.readerIdle = readerIdle;
        b.coders.addAll(coders);
        b.handlers.addAll(handlers);
        b.idleListeners.addAll(idleListeners);
        b.closeListeners.addAll(closeListeners);
        return b;
    }

    @Override
    public UdpClientBuilder host(String host) {
        this.host = host;
        return this;
    }

    @Override
    public UdpClientBuilder port(int port) {
        this.port = port;
        return this;
    }

    @Override
    public UdpClientBuilder readerIdle(int seconds) {
        this.readerIdle = seconds;
        return this;
    }

    @Override
    public UdpClientBuilder addCoder(UdpCoder... coders) {
        this.coders.addAll(Arrays.asList(coders));
        return this;
    }

    @Override
    public UdpClientBuilder addMessageHandler(UdpMessageHandler... handlers) {
        this.handlers.addAll(Arrays.asList(handlers));
        return this;
    }

    @Override
    public UdpClientBuilder addEventListener(UdpIdleListener... listeners) {
        this.idleListeners.addAll(Arrays.asList(listeners));
        return this;
    }

    @Override
    public UdpClientBuilder addCloseListener(UdpConnectionListener listener) {
        this.closeListeners.add(listener);
        return this;
    }

    @Override
    public UdpClient build() {
        if (group == null) {
            throw new NetException("No event loop group set.");
        }
        return new NettyUdpClient((NettyUdpClientBuilder) copy());
    }
}
