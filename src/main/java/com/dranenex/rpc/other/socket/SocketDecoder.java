/*
 * Decodes a byte stream into SocketRequest frames laid out as a marker byte, a service id byte, a
 * signed 16-bit length and a body. The length counts the 4 header bytes, so the body is the length
 * minus 4. The decoder runs as a ReplayingDecoder state machine and checkpoints after each header
 * field, so a buffer that runs short resumes at the field where it stopped. While reading a body,
 * it restarts at HEADER_BEGIN whenever a new frame marker appears.
 */
package com.dranenex.rpc.other.socket;

import com.dranenex.myqdp.print.utils.Print;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ReplayingDecoder;

import java.util.List;

public class SocketDecoder extends ReplayingDecoder<SocketDecoder.State>{
	private static final short SOCKET_BEGIN = 170;
	
	/**
	 * Holds the service id and length already read, because a replayed decode call resumes past
	 * those fields and still needs them.
	 */
	private final SocketRequest request = new SocketRequest();
	public SocketDecoder() {
		super(State.HEADER_BEGIN);
	}
	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
		boolean headerFound = false;
		do {
			// the cases fall through so a whole frame is read in one pass
			switch (state()) {
			case HEADER_BEGIN: {
				short magic = in.readUnsignedByte();
				// A byte other than 170 leaves the state at HEADER_BEGIN, so the loop tries the
				// next byte as a marker.
				if (magic != SOCKET_BEGIN) {
					Print.error("【socket】 接收的文件头不合法：["+magic+"] !=>"+SOCKET_BEGIN);
					break;
				}
				System.err.println("接收的协议头为"+magic);
				checkpoint(State.HEADER_SERVICE_ID);
			}
			case HEADER_SERVICE_ID: {
				byte serviceId = in.readByte();
				
					System.err.println("接收的业务id为"+serviceId);
					this.request.setServiceId(serviceId);
				
				checkpoint(State.HEADER_LENGHT);
			}
			case HEADER_LENGHT: {
				short length = in.readShort();
				System.err.println("长度为"+length);
				this.request.setLength(length);
				checkpoint(State.BODY);
			}
			case BODY: {
				// Example: a length of 10 gives a 6-byte body after the 4 header bytes.
				int lenght = this.request.getLength()-4;
				byte[] bytes = new byte[lenght];
				for (int i = 0; i < lenght; i++) {
					// Stops the body early when a fresh frame marker is seen; the partial body is
					// dropped and the loop ends because headerFound is true.
					if(checkHeaderMagic(this.request.getServiceId(),in)) {
						headerFound = true;
						checkpoint(State.HEADER_BEGIN);
						break;
					}
					
					bytes[i] = in.readByte();
				}
				
				// A complete body is emitted and the loop goes on to decode further frames until
				// the buffer runs short and ReplayingDecoder replays from the last checkpoint.
				if(!headerFound) {
					out.add(new SocketRequest(this.request.getServiceId(), this.request.getLength(), null, bytes));
					headerFound = false;
					checkpoint(State.HEADER_BEGIN);
				}
				break;
			}
			default:break;
			}
		} while (!headerFound);
	}
	
	/**
	 * 只要遇到协议头，就认为新数据包开始了
	 */
	private boolean checkHeaderMagic(short serviceId,ByteBuf in) {
			// Peeks without consuming: mark and reset restore the reader index, so the body loop
			// still reads the byte itself when no header is found.
			in.markReaderIndex();
			short firstByte = in.readUnsignedByte();
			if(firstByte!=SOCKET_BEGIN) {
				in.resetReaderIndex();
				return false;
			}
			
			short secondByte = in.readUnsignedByte();
			
			
		in.resetReaderIndex();
		// Two 170 bytes in a row count as data, not a new header; only 170 followed by a different
		// value does.
		if(secondByte==SOCKET_BEGIN) return false;
		return true;
	}
	enum State{
		HEADER_BEGIN,HEADER_SERVICE_ID,HEADER_LENGHT,BODY
	}
}
