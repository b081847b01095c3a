// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.tcp.netty;

import com.mivaro.framework.commons.net.NetException;
import com.mivaro.framework.commons.net.tcp.TcpClient;
import com.mivaro.framework.commons.net.tcp.TcpConnectionListener;
import com.mivaro.framework.commons.net.tcp.TcpIdleListener;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Writes made before the connect completes are queued and flushed on connect (failed if it fails).
 * close() never shuts down the event loop group, which is shared.
 */
class NettyTcpClient extends NettyTcpConnection implements TcpClient {

    private final NettyTcpClientBuilder cfg;
    private final List<TcpConnectionListener> inactiveListeners;
    private final List<TcpIdleListener> idleListeners;
    private final AtomicBoolean closed = new AtomicBoolean(false);
    // Writes waiting for the connect; null once it completed or the client closed.
    private List<Object[]> pending = new ArrayList<Object[]>();
    private volatile long connectCompleteTime;

    NettyTcpClient(NettyTcpClientBuilder cfg) {
        super(null);
        this.cfg = cfg;
        this.inactiveListeners = new CopyOnWriteArrayList<TcpConnectionListener>(cfg.inactiveListeners);
        this.idleListeners = new CopyOnWriteArrayList<TcpIdleListener>(cfg.idleListeners);
    }

    @Override
    public void connect(final TcpConnectionListener listener) {
        Bootstrap b = new Bootstrap().group(cfg.group).channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, cfg.connectTimeout)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        NettyTcpHandler.init(ch, NettyTcpClient.this, cfg.coders, cfg.handlers, cfg.maxFrameLength,
                                cfg.readerIdle, cfg.writerIdle, idleListeners, inactiveListeners);
                    }
                });
        ChannelFuture f = b.connect(cfg.host, cfg.port);
        this.channel = f.channel();
        if (closed.get()) {
            this.channel.close();
        }
        f.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) {
                if (future.isSuccess()) {
                    connectCompleteTime = System.currentTimeMillis();
                    lastReadTime = connectCompleteTime;
                }
                // Read before the pending writes fail: their listeners may close this client.
                boolean cancelled = !future.isSuccess() && closed.get();
                for (Object[] w : takePending()) {
                    if (future.isSuccess()) {
                        NettyTcpClient.super.write(w[0], (TcpConnectionListener) w[1]);
                    } else {
                        NettyTcpClient.this.notify((TcpConnectionListener) w[1], false, future.cause());
                    }
                }
                // A connect cancelled by a local close() is not reported.
                if (!cancelled) {
                    NettyTcpClient.this.notify(listener, future.isSuccess(), future.cause());
                }
            }
        });
    }

    private synchronized List<Object[]> takePending() {
        List<Object[]> list = pending;
        pending = null;
        return list == null ? Collections.<Object[]>emptyList() : list;
    }

    @Override
    public void write(Object msg, TcpConnectionListener listener) {
        synchronized (this) {
            if (pending != null) {
                pending.add(new Object[]{msg, listener});
                return;
            }
        }
        super.write(msg, listener);
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            for (Object[] w : takePending()) {
                notify((TcpConnectionListener) w[1], false, new NetException("Client closed: " + this));
            }
        }
        super.close();
    }

    @Override
    public void addInactiveListener(TcpConnectionListener listener) {
        inactiveListeners.add(listener);
    }

    @Override
    public void removeInactiveListener(TcpConnectionListener listener) {
        inactiveListeners.remove(listener);
    }

    @Override
    public void addIdleListener(TcpIdleListener listener) {
        idleListeners.add(listener);
    }

    @Override
    public long getConnectCompleteTime() {
        return connectCompleteTime;
    }

    @Override
    public boolean isActive() {
        Channel ch = this.channel;
        return ch != null && ch.isActive();
    }

    @Override
    public String toString() {
        return channel == null ? "[-> " + cfg.host + ":" + cfg.port + "]" : super.toString();
    }
}
