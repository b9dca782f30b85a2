/*
 * Netty client that sends ClusterMessage requests to other nodes given as "host:port" and keeps
 * one cached channel per address in channelTables. start must run first, because it binds the
 * event loop group and channel class to the shared bootstrap. send asks getChannel for a cached
 * channel or a newly connected one, writes the message, and drops the cache entry when no active
 * channel is available. Replies pass through the decoder to ClusterClientHandler, which dispatches
 * them through ClusterTransType by message type. close shuts every cached channel and then the
 * event loop group.
 */
package com.dranenex.rpc.cluster;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.rpc.cluster.idle.ReconnectHandler;
import com.dranenex.rpc.cluster.process.ClusterTransType;
import com.dranenex.rpc.cluster.util.ClusterMessage;
import com.dranenex.rpc.cluster.util.ClusterMessageType;
import com.dranenex.rpc.monitor.ClusterLogManager;
import com.dranenex.rpc.monitor.LogManager;
import com.dranenex.rpc.utils.ChannelWrapper;
import com.dranenex.rpc.utils.RpcDecoder;
import com.dranenex.rpc.utils.RpcEncoder;
import com.dranenex.rpc.utils.RpcUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.concurrent.ConcurrentHashMap;

public class ClusterClientImpl {

	/**
	 * 集群客户端处理handler
	 */
	private static class ClusterClientHandler extends SimpleChannelInboundHandler<ClusterMessage> {

		/**
		 * Errors other than a remote shutdown are only logged, and the channel stays open.
		 */
		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
			// 远程关闭异常只关闭通道,不记录错误
			if (RpcUtils.isRmtShutDownException(cause)) {
				ctx.close();
			} else {
				Print.error("【集群】【netty监控】 出现错误，异常原因" + cause.getMessage());
			}
		}

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, ClusterMessage clusterResponse) throws Exception {
			// Reply handling is chosen by the message's own type, then the exchange is logged as
			// complete.
			ClusterTransType.get(clusterResponse.getType()).receiveResponseAfter(clusterResponse, clusterResponse.getType());
			LogManager.clusterSenderLog(clusterResponse, clusterResponse.getClientAddr(), "集群交互完成");
		}
	}

	/**
	 * The group, the channel cache and the bootstrap are static, so every caller in the process
	 * shares them.
	 */
	private static final EventLoopGroup group = new NioEventLoopGroup();
	private static ConcurrentHashMap<String, ChannelWrapper> channelTables = new ConcurrentHashMap<>();
	private static Bootstrap bootstrap = new Bootstrap();

	public static void start() {
		// Only the group and channel class are set here; options and the pipeline are applied on
		// each connect.
		bootstrap.group(group).channel(NioSocketChannel.class);
	}

	public static void close() {
		// Channels are closed, but the map keeps its entries.
		for (ChannelWrapper channelWrapper : channelTables.values()) {
			channelWrapper.getChannel().close();
		}
		group.shutdownGracefully();
	}

	/**
	 * Synchronized, so two sends to the same address cannot both open a connection; a cached
	 * wrapper is reused only while isOK reports true.
	 */
	private static synchronized Channel getChannel(String address, ClusterMessage clusterMessage) {
		ChannelWrapper cw = channelTables.get(address);
		if (cw != null && cw.isOK()) {
			return cw.getChannel();
		} else {
			ClusterMessageType type = clusterMessage.getType();
			try {
				ChannelFuture channelFuture = connect(address);
				cw = new ChannelWrapper(channelFuture);
				// 等待10ms,防止获得通道出现空的情况
				channelFuture.awaitUninterruptibly(10);
				channelTables.put(address, cw);
				Print.info("【集群】" + type.getValue() + String.format(" 创建新的通道来自: %S", address));
				return cw.getChannel();
			} catch (Throwable e) {
				String error = e.getMessage();
				// Exception messages are matched by substring so that refused and timed-out
				// connects are logged with a fixed reason.
				if (isRmtConnectRefuseException(e)) {
					// 错误信息重定义
					error = "建立连接被拒绝";
				}
				if (isRmtConnectTimeOutException(e)) {
					// 错误信息重定义
					error = "建立连接超时";
				}
				// A failure to send a join message is logged at info level, while any other
				// message type is logged as an error.
				if (ClusterMessageType.CLIENT_JOIN.equals(type) || ClusterMessageType.SERVER_JOIN.equals(type)) {
					Print.info("【集群】" + type.getValue() + " 发送到 [" + address + "]失败,异常原因:" + error);
				} else {
					Print.error("【集群】" + type.getValue() + " 发送到 [" + address + "]失败,异常原因:" + error);
				}
				// The request's cluster log entry is marked as failed with the original exception
				// message.
				ClusterLogManager.updateClusterLog(clusterMessage.getRequestId(), false, e.getMessage(), 1);
				// cw still holds the stale wrapper from the table, or null, because it is replaced
				// only after connect succeeds; send then checks isActive itself.
				return cw != null ? cw.getChannel() : null;
			}
		}

	}

	private static ChannelFuture connect(final String address) throws InterruptedException {
		String[] ss = address.split(":");
		if (ss.length != 2) {
			return null;
		}

		String host = ss[0];
		// A non-numeric port throws NumberFormatException, which getChannel's catch handles like
		// any other connect failure.
		int port = Integer.parseInt(ss[1]);

		// With the 3000 ms connect timeout, a node that does not answer fails with Netty's
		// "connection timed out" message, which isRmtConnectTimeOutException detects.
		bootstrap.option(ChannelOption.TCP_NODELAY, true).option(ChannelOption.SO_KEEPALIVE, true)
				.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 3000).handler(new ChannelInitializer<SocketChannel>() {

					@Override
					public void initChannel(SocketChannel ch) throws Exception {
						// ReconnectHandler comes first in the pipeline, RpcEncoder turns outgoing
						// ClusterMessage objects into bytes, and RpcDecoder builds the
						// ClusterMessage that ClusterClientHandler receives.
						ch.pipeline()
								.addLast(new ReconnectHandler(true, address))
								.addLast(new RpcEncoder(ClusterMessage.class))
								.addLast(new RpcDecoder(ClusterMessage.class))
								.addLast(new ClusterClientHandler());
					}
				});

		// sync blocks until the connection is made and rethrows the cause if it fails.
		return bootstrap.connect(host, port).sync();
	}

	/**
	 * Returns true as soon as the write is issued; the outcome of the write is not awaited.
	 */
	public static boolean send(String addr, ClusterMessage request) {
		Channel channel = getChannel(addr, request);
		if (channel != null && channel.isActive()) {
			LogManager.clusterSenderLog(request, addr, "发送中...");
			channel.writeAndFlush(request);
			LogManager.clusterSenderLog(request, addr, "发送成功");
			return true;
		} else {
			// Removing the entry makes the next send to this address connect again.
			closeChannel(addr);
			return false;
		}
	}

	public static void closeChannel(final String address) {
		// The entry is removed before the close, so no concurrent caller can pick up the channel
		// being closed.
		ChannelWrapper cw = channelTables.remove(address);
		if (cw != null && cw.getChannel() != null) {
			cw.getChannel().close().addListener(new ChannelFutureListener() {

				@Override
				public void operationComplete(ChannelFuture future) throws Exception {
				}
			});
		}
	}

	/**
	 * 是否为建立连接时远程主机未作出响应异常,即连接被拒绝
	 */
	private static boolean isRmtConnectRefuseException(Throwable cause) {
		String message = cause.getMessage();
		// A null message counts as not refused.
		if (message != null && message.contains("refused")) {
			return true;
		}

		return false;
	}

	/**
	 * 是否为建立连接失败时连接超时异常
	 */
	private static boolean isRmtConnectTimeOutException(Throwable cause) {
		String message = cause.getMessage();
		// A null message counts as no timeout.
		if (message != null && message.contains("timed out")) {
			return true;
		}

		return false;
	}

}
