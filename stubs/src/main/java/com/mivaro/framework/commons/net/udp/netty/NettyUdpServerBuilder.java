// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.udp.netty;

import com.mivaro.framework.commons.net.udp.UdpCoder;
import com.mivaro.framework.commons.net.udp.UdpMessageHandler;
import com.mivaro.framework.commons.net.udp.UdpServer;
import com.mivaro.framework.commons.net.udp.UdpServerBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NettyUdpServerBuilder implements UdpServerBuilder {

    final List<UdpCoder> coders = new ArrayList<UdpCoder>();
    final List<UdpMessageHandler> handlers = new ArrayList<UdpMessageHandler>();
    int preferPort;

    @Override
    public UdpServerBuilder preferPort(int port) {
        this.preferPort = port;
        return this;
    }

    @Override
    public UdpServerBuilder addCoder(UdpCoder... coders) {
        this.coders.addAll(Arrays.asList(coders));
        return this;
    }

    @Override
    public UdpServerBuilder addMessageHandler(UdpMessageHandler... handlers) {
        this.handlers.addAll(Arrays.asList(handlers));
        return this;
    }

    @Override
    public UdpServer build() {
        return new NettyUdpServer(this);
    }
}
