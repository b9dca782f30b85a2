/*
 * Netty outbound encoder that frames each message of the configured class as a 4-byte length
 * followed by its serialized bytes; messages of other classes write nothing. Serialization errors
 * are logged and rethrown. Pipeline exceptions other than a remote shutdown are logged by message.
 */
package com.dranenex.rpc.utils;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.serialize.utils.SerializationUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class RpcEncoder extends MessageToByteEncoder{
	private Class<?> genericClass;

	public RpcEncoder(Class<?> genericClass) {
		this.genericClass = genericClass;
	}

	@Override
	public void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) {
		if (genericClass.isInstance(msg)) {
			byte[] data = null;
			try {
				data = SerializationUtil.serialize(msg);
			} catch (Throwable e) {
				Print.error("序列化异常，请检查！");
				throw e;
			}
			// writeInt puts the length big-endian ahead of the payload, so a reader knows how many
			// bytes to take.
			out.writeInt(data.length);
			out.writeBytes(data);
		}
	}
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		if(RpcUtils.isRmtShutDownException(cause)) {
			return;
		}
		Print.error("【集群】"+cause.getMessage());
	}
}
