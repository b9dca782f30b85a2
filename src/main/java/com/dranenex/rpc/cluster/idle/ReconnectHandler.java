/*
 * Tells ClusterManager that a cluster connection's channel went inactive, keyed by the address
 * given at construction.
 */
package com.dranenex.rpc.cluster.idle;

import com.dranenex.rpc.cluster.ClusterManager;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * Sharable lets one instance sit in several pipelines. Its only field is set once in the
 * constructor.
 */
@ChannelHandler.Sharable
public class ReconnectHandler extends ChannelInboundHandlerAdapter {

    private String address;

    public ReconnectHandler(boolean reconnect, String address) {
        this.address = address;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        ctx.fireChannelActive();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // ClusterManager is notified before the inactive event moves on to later handlers.
        ClusterManager.disconnect(address);
        ctx.fireChannelInactive();
    }

}
