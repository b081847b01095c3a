// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.tcp.netty;

import com.mivaro.framework.commons.net.NetException;
import com.mivaro.framework.commons.net.tcp.TcpServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns its boss and worker groups; stop() frees them.
 */
class NettyTcpServer implements TcpServer {

    private static Logger logger = LoggerFactory.getLogger(NettyTcpServer.class);

    private final NettyTcpServerBuilder cfg;
    private EventLoopGroup boss;
    private EventLoopGroup worker;
    private Channel serverChannel;
    private volatile int port;

    NettyTcpServer(NettyTcpServerBuilder cfg) {
        this.cfg = cfg;
    }

    @Override
    public synchronized void start() {
        boss = new NioEventLoopGroup(1, new DefaultThreadFactory("tcp-server-boss"));
        worker = new NioEventLoopGroup(0, new DefaultThreadFactory("tcp-server-worker"));
        ServerBootstrap b = new ServerBootstrap().group(boss, worker).channel(NioServerSocketChannel.class)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        NettyTcpHandler.init(ch, new NettyTcpConnection(ch), cfg.coders, cfg.handlers,
                                cfg.maxFrameLength, cfg.readerIdle, 0, cfg.idleListeners, null);
                    }
                });
        // The preferred port, else the next free one.
        for (int p = cfg.preferPort; ; p++) {
            ChannelFuture f = b.bind(p).awaitUninterruptibly();
            if (f.isSuccess()) {
                serverChannel = f.channel();
                port = ((InetSocketAddress) serverChannel.localAddress()).getPort();
                logger.info("Tcp server bound to port {}.", port);
                return;
            }
            if (p == 0 || p >= 65535) {
                stop();
                throw new NetException("Tcp server bind fail from port " + cfg.preferPort, f.cause());
            }
            logger.info("Port {} not available ({}), trying the next.", p, f.cause().toString());
        }
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public synchronized void stop() {
        if (serverChannel != null) {
            serverChannel.close().awaitUninterruptibly();
            serverChannel = null;
        }
        if (boss != null) {
            boss.shutdownGracefully(0, 5, TimeUnit.SECONDS).awaitUninterruptibly();
            worker.shutdownGracefully(0, 5, TimeUnit.SECONDS).awaitUninterruptibly();
            boss = null;
            worker = null;
        }
    }
}
