/*
 * Outbound encoder that writes each message of the configured class as the bytes of its String
 * form in the platform default charset. The cast requires that class to be String, and other
 * messages write nothing.
 */
package com.dranenex.rpc.other.socket;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class SocketEncoder extends MessageToByteEncoder {
	private Class<?> genericClass;

	public SocketEncoder(Class<?> genericClass) {
		this.genericClass = genericClass;
	}

	@Override
	public void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) {
		if (genericClass.isInstance(msg)) {
			String response = (String)msg;
			out.writeBytes(response.getBytes());
		}
	}
}
