// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.udp.netty;

import com.mivaro.framework.commons.net.NetException;
import com.mivaro.framework.commons.net.udp.UdpIdleListener;
import com.mivaro.framework.commons.net.udp.UdpServer;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds exactly the preferred port (consumers ping the TCP server's port). Owns its group; stop() frees it.
 */
class NettyUdpServer implements UdpServer {

    private static Logger logger = LoggerFactory.getLogger(NettyUdpServer.class);

    private final NettyUdpServerBuilder cfg;
    private EventLoopGroup group;
    private Channel channel;

    NettyUdpServer(NettyUdpServerBuilder cfg) {
        this.cfg = cfg;
    }

    @Override
    public synchronized void start() {
        group = new NioEventLoopGroup(1, new DefaultThreadFactory("udp-server"));
        Bootstrap b = new Bootstrap().group(group).channel(NioDatagramChannel.class)
                .handler(new NettyUdpHandler(cfg.coders, cfg.handlers, null,
                        Collections.<UdpIdleListener>emptyList()));
        ChannelFuture f = b.bind(cfg.preferPort).awaitUninterruptibly();
        if (!f.isSuccess()) {
            stop();
            throw new NetException("Udp server bind fail on port " + cfg.preferPort, f.cause());
        }
        channel = f.channel();
        logger.info("Udp server bound to port {}.", cfg.preferPort);
    }

    @Override
    public synchronized void stop() {
        if (channel != null) {
            channel.close().awaitUninterruptibly();
            channel = null;
        }
        if (group != null) {
            group.shutdownGracefully(0, 5, TimeUnit.SECONDS).awaitUninterruptibly();
            group = null;
        }
    }
}
