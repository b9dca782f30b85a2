/*
 * Wraps the Netty ChannelFuture of an outgoing connection. Each state check reads the channel from
 * the future again, and a null future counts as having no channel.
 */
package com.dranenex.rpc.utils;

import com.dranenex.myqdp.print.utils.Print;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

/**
 * 通道包装：持有连接建立后的通道
 */
public class ChannelWrapper {
	private final ChannelFuture channelFuture;

	public ChannelWrapper(ChannelFuture channelFuture) {
		this.channelFuture = channelFuture;
	}

	/**
	 * 通道，连接未建立（地址不合法）时为null
	 */
	public Channel getChannel() {
		// A null future stands for a connection that was never made, and gives a null channel.
		return channelFuture == null ? null : channelFuture.channel();
	}

	/**
	 * 通道是否可用
	 */
	public boolean isOK() {
		Channel channel = getChannel();
		// Active means the channel is open and connected.
		return channel != null && channel.isActive();
	}

	/**
	 * 通道是否空闲（可立即写入）
	 */
	public boolean isFree() {
		// Netty's isWritable turns false once the outbound buffer passes its high-water mark, so
		// isFree also reports back-pressure.
		return isOK() && getChannel().isWritable();
	}

	public ChannelFuture writeAndFlush(Object msg) {
		return getChannel().writeAndFlush(msg);
	}

	/**
	 * 关闭通道
	 */
	public void close(String address) {
		// The close is started asynchronously and not waited for. The address is used only in the
		// log message.
		Channel channel = getChannel();
		if (channel != null) {
			channel.close();
			Print.info("【调用】关闭通道:" + address);
		}
	}
}
