// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.udp.netty;

import com.mivaro.framework.commons.net.udp.UdpClient;
import com.mivaro.framework.commons.net.udp.UdpConnectionListener;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * close() never shuts down the event loop group, which is shared.
 */
class NettyUdpClient extends NettyUdpConnection implements UdpClient {

    private final NettyUdpClientBuilder cfg;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    NettyUdpClient(NettyUdpClientBuilder cfg) {
        super(null, new InetSocketAddress(cfg.host, cfg.port), cfg.coders);
        this.cfg = cfg;
    }

    @Override
    public void bind(final UdpConnectionListener listener) {
        Bootstrap b = new Bootstrap().group(cfg.group).channel(NioDatagramChannel.class)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        if (cfg.readerIdle > 0) {
                            ch.pipeline().addLast(new IdleStateHandler(cfg.readerIdle, 0, 0, TimeUnit.SECONDS));
                        }
                        ch.pipeline().addLast(new NettyUdpHandler(cfg.coders, cfg.handlers, NettyUdpClient.this,
                                cfg.idleListeners));
                    }
                });
        ChannelFuture f = b.bind(0);
        this.channel = f.channel();
        if (closed.get()) {
            this.channel.close();
        }
        f.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) {
                NettyUdpClient.this.notify(listener, future.isSuccess());
            }
        });
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            Channel ch = this.channel;
            if (ch != null) {
                ch.close();
            }
            for (UdpConnectionListener l : cfg.closeListeners) {
                notify(l, true);
            }
        }
    }
}
