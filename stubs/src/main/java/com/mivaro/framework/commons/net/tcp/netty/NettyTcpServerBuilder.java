// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.tcp.netty;

import com.mivaro.framework.commons.net.tcp.TcpCoder;
import com.mivaro.framework.commons.net.tcp.TcpIdleListener;
import com.mivaro.framework.commons.net.tcp.TcpMessageHandler;
import com.mivaro.framework.commons.net.tcp.TcpServer;
import com.mivaro.framework.commons.net.tcp.TcpServerBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NettyTcpServerBuilder implements TcpServerBuilder {

    final List<TcpCoder> coders = new ArrayList<TcpCoder>();
    final List<TcpMessageHandler> handlers = new ArrayList<TcpMessageHandler>();
    final List<TcpIdleListener> idleListeners = new ArrayList<TcpIdleListener>();
    int maxFrameLength = NettyTcpClientBuilder.DEFAULT_MAX_FRAME_LENGTH;
    int preferPort;
    int readerIdle;

    @Override
    public TcpServerBuilder addMessageHandler(TcpMessageHandler... handlers) {
        this.handlers.addAll(Arrays.asList(handlers));
        return this;
    }

    @Override
    public TcpServerBuilder addCoder(TcpCoder... coders) {
        this.coders.addAll(Arrays.asList(coders));
        return this;
    }

    @Override
    public TcpServerBuilder maxFrameLength(int bytes) {
        this.maxFrameLength = bytes;
        return this;
    }

    @Override
    public TcpServerBuilder preferPort(int port) {
        this.preferPort = port;
        return this;
    }

    @Override
    public TcpServerBuilder readerIdle(int seconds) {
        this.readerIdle = seconds;
        return this;
    }

    @Override
    public TcpServerBuilder addEventListener(TcpIdleListener... listeners) {
        this.idleListeners.addAll(Arrays.asList(listeners));
        return this;
    }

    @Override
    public TcpServer build() {
        return new NettyTcpServer(this);
    }
}
