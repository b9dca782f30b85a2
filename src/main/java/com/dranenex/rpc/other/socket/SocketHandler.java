/*
 * Answers each decoded SocketRequest by writing its data payload straight back on the same channel
 * and flushing.
 */
package com.dranenex.rpc.other.socket;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

public class SocketHandler extends SimpleChannelInboundHandler {
	
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
		SocketRequest socketRequest = (SocketRequest)msg;
		ctx.writeAndFlush(socketRequest.getData());
	}
}
