/*
 * Keeps a fixed number of client connection slots and hands them out round-robin, connecting to
 * the address passed on each call. Each slot is filled lazily and rebuilt when its wrapper reports
 * not OK. Connections use a Netty client whose pipeline encodes RpcRequest, decodes RpcResponse
 * and passes results to an RpcClientHandler tied to the given CallClientImpl. The cursor and slots
 * are updated under the instance lock.
 */
package com.dranenex.rpc.utils;

import com.dranenex.rpc.call.CallClientImpl;
import com.dranenex.rpc.call.RpcClientHandler;
import com.dranenex.rpc.call.core.RpcRequest;
import com.dranenex.rpc.call.core.RpcResponse;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.concurrent.atomic.AtomicInteger;

public class AddrChannels {
	private final ChannelWrapper[] cws;// 最大连接
	public AddrChannels(int chanelCount) {
		this.cws = new ChannelWrapper[chanelCount];
	}

	/**
	 * Standalone demonstration that prints 0, 1, then 0 from an AtomicInteger; it touches no
	 * instance state.
	 */
	public static void main(String[] args) {
		AtomicInteger waitIndex = new AtomicInteger(0);
		System.err.println(waitIndex.get());
		System.err.println(waitIndex.incrementAndGet());
		waitIndex.set(0);

		System.err.println(waitIndex.get());
	}

	/**
	 * Round-robin cursor, starting at -1 so the first call uses slot 0; it is read and written
	 * only inside the synchronized getWaitChannelWrapper.
	 */
	int index = -1;

	private synchronized ChannelWrapper getWaitChannelWrapper(String address, CallClientImpl callClientImpl,
			EventLoopGroup group) {
		index++;
		ChannelWrapper cw = null;
		// Wraps to slot 0 past the end: with 3 slots, successive calls use 0, 1, 2, 0, 1 and so
		// on.
		if (index >= this.cws.length) {
			index = 0;
			cw = this.cws[0];
		} else {
			cw = this.cws[index];
		}

		// If creation fails, null is stored and returned, and a later call reaching this slot
		// tries again.
		if (cw == null) {
			cw = createChannelWrapper(address, callClientImpl, group);
			System.err.println(address + "=1创建新通道》》》》" + index + "|" + cw + "|" + this + "|" + callClientImpl + "|"
					+ callClientImpl.channelTables);
			this.cws[index] = cw;
		} else {
			if (!cw.isOK()) {
				cw = createChannelWrapper(address, callClientImpl, group);
				System.err.println(address + "=2通道无效需要重建》》》》" + index);
				this.cws[index] = cw;
			}
		}
		return cw;
	}

	public ChannelWrapper getChannelWrapper(String address, CallClientImpl callClientImpl, EventLoopGroup group) {

		return getWaitChannelWrapper(address, callClientImpl, group);
	}

	/**
	 * Returns the slot's wrapper after writing the request when it is free, or null when it is
	 * busy. A wrapper that is not OK is rebuilt, and then the process exits.
	 */
	private ChannelWrapper hasChannel(int slot, ChannelWrapper cw, String address, CallClientImpl callClientImpl,
			EventLoopGroup group, RpcRequest request) {
		if (!cw.isOK()) {
			cw = createChannelWrapper(address, callClientImpl, group);
			if (request != null)
				cw.writeAndFlush(request);
			this.cws[slot] = cw;
			System.err.println("nok......");
			System.exit(-1);
			return cw;
		}

		if (cw.isFree()) {
			if (request != null)
				cw.writeAndFlush(request);
			return cw;
		}
		return null;
	}

	/**
	 * Splits the address as host:port, for example "node1:9000" gives host node1 and port 9000. It
	 * then blocks until the connect finishes or the 5000 ms connect timeout fails it; any
	 * exception is printed and null returned.
	 */
	private ChannelWrapper createChannelWrapper(String address, CallClientImpl callClientImpl, EventLoopGroup group) {
		try {
			String[] ss = address.split(":");
			String host = ss[0];// IP地址 ip:port
			int port = Integer.parseInt(ss[1]);
			Bootstrap bootstrap = new Bootstrap();
			RpcClientHandler rpcClientHandler = new RpcClientHandler(callClientImpl);

			bootstrap.group(group)
			.option(ChannelOption.TCP_NODELAY, true)
			.option(ChannelOption.SO_KEEPALIVE, true)
			.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
			.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000)// 连接超时时间
			.channel(NioSocketChannel.class).handler(new ChannelInitializer() {
				@Override
				public void initChannel(Channel channel) throws Exception {
					channel.pipeline().addLast(new RpcEncoder(RpcRequest.class))
							.addLast(new RpcDecoder(RpcResponse.class))
							.addLast(rpcClientHandler);
				}
			});

			ChannelFuture channelFuture = bootstrap.connect(host, port);
			channelFuture.sync();// 阻塞直到连接成功
			ChannelWrapper cw = new ChannelWrapper(channelFuture);
			// The future is already complete after sync, so this wait returns at once.
			channelFuture.awaitUninterruptibly(10);
			return cw;
		} catch (Exception e) {
			System.err.println("退出123");
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Exposes the live slot array, so callers see and can change the same slots.
	 */
	public ChannelWrapper[] getCws() {
		return cws;
	}

	/**
	 * Passes the address to every filled slot's wrapper; empty slots are skipped.
	 */
	public void close(String address) {
		for (ChannelWrapper cw : cws) {
			if (cw != null) {
				cw.close(address);

			}
		}
	}

}
