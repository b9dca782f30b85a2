/*
 * Netty decoder for length-prefixed frames. Each frame is a 4-byte big-endian int length followed
 * by that many serialized bytes, which SerializationUtil turns into an instance of genericClass.
 */
package com.dranenex.rpc.utils;

import com.dranenex.serialize.utils.SerializationUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

/**
 * 解码：读取RpcEncoder写入的长度(int)和序列化后的数据
 */
public class RpcDecoder extends ByteToMessageDecoder {
	private Class<?> genericClass;

	public RpcDecoder(Class<?> genericClass) {
		this.genericClass = genericClass;
	}

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
		// There are not yet enough bytes to read the length, so the decoder waits for more input.
		if (in.readableBytes() < 4) {
			return;
		}
		// The mark lets the length be read again once the rest of the frame arrives. For example,
		// with length 100 and only 60 bytes after the header, the index is rewound to before the
		// int.
		in.markReaderIndex();
		int dataLength = in.readInt();
		if (in.readableBytes() < dataLength) {
			// 数据未到齐，等待后续数据
			in.resetReaderIndex();
			return;
		}
		byte[] data = new byte[dataLength];
		in.readBytes(data);
		// One object is added per call. ByteToMessageDecoder calls decode again while bytes remain
		// and output grows, so several frames in one buffer are all decoded.
		out.add(SerializationUtil.deserialize(data, genericClass));
	}
}
