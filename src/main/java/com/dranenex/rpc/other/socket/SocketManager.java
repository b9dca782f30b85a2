/*
 * Starts a Netty TCP server for the socket protocol. It creates the shared task pool, chooses a
 * port, and builds a pipeline for each accepted connection. In that pipeline SocketDecoder turns
 * bytes into SocketRequest frames, SocketHandler answers each one, and SocketEncoder writes the
 * reply. Binding blocks until done, and both success and interruption are only logged.
 */
package com.dranenex.rpc.other.socket;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.node.NodeUtils;
import com.dranenex.rpc.other.OtherManager;
import com.dranenex.rpc.utils.RpcUtils;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.concurrent.ThreadPoolExecutor;

public class SocketManager implements OtherManager {

	/**
	 * Created in start, so submit fails with a NullPointerException if it is called before start
	 * has run.
	 */
	private static ThreadPoolExecutor threadPoolExecutor;
	public static void submit(Runnable task) {
		threadPoolExecutor.execute(task);
	}
	@Override
	public void start() throws CustomException {
		threadPoolExecutor = RpcUtils.getThreadPoolExectutor(RPCParam.getCorePoolSize(), RPCParam.getMaxiMumPoolSize());
		int socketPort = RPCParam.getSocketPort();
		// Falls back to any free local port when none is configured (zero or negative) or when the
		// configured one cannot be used on the configured host.
		if(socketPort<=0||!NodeUtils.isPortUsable(RPCParam.getHost(), socketPort)) {
			socketPort=NodeUtils.getLocalFreePort();
		}
		// One boss thread accepts connections; a worker count of zero lets Netty pick its default,
		// and both factories make daemon threads.
		EventLoopGroup bossGroup = new NioEventLoopGroup(1, new DefaultThreadFactory("NettyServerBoss", true));
		EventLoopGroup workerGroup = new NioEventLoopGroup(0, new DefaultThreadFactory("NettyServerWorker", true));
		ServerBootstrap bootstrap = new ServerBootstrap();
		bootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class).
		option(ChannelOption.SO_BACKLOG, 32768).
		childOption(ChannelOption.SO_KEEPALIVE, true).
		childOption(ChannelOption.TCP_NODELAY, true).
		childOption(ChannelOption.SO_REUSEADDR, Boolean.TRUE).
			childHandler(new ChannelInitializer<SocketChannel>() {
				@Override
				protected void initChannel(SocketChannel ch) throws Exception {
					ChannelPipeline pipeline = ch.pipeline();
					// The encoder sits first so that replies written by the handler pass back
					// through it; inbound bytes flow through the decoder and then the handler.
					pipeline.addLast(new SocketEncoder(String.class));
					pipeline.addLast(getChannelHandler());
				}
			});
		try {
			bootstrap.bind(socketPort).sync();
			Print.warn("【socket】 socket服务已经开始在 ["+socketPort+"]");
		} catch (InterruptedException e) {
			Print.error("【socket】绑定端口失败");
		}
		
	}
	/**
	 * Returns fresh instances for each channel, since the decoder keeps per-connection state.
	 */
	private ChannelHandler[] getChannelHandler() {
		return new ChannelHandler[] {
				new SocketDecoder(),
				new SocketHandler()
		};
	}

}
