/*
 * Runs the cluster's Netty server and a shared task pool. submit passes runnables to a static
 * executor. start replaces the boss and worker event loop groups, gives each accepted connection a
 * pipeline that encodes and decodes ClusterMessage objects around a ClusterServerHandler, and
 * binds to the host and cluster port read from RPCParam. All fields are static, so every caller
 * shares one pool and one current pair of groups.
 */
package com.dranenex.rpc.cluster;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.cluster.util.ClusterMessage;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.utils.RpcDecoder;
import com.dranenex.rpc.utils.RpcEncoder;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Cluster Server Start
 */
public class ClusterServerImpl {


    /**
     * 16 core threads, 32 maximum, and 60 seconds idle time for threads above the core. Because
     * the LinkedBlockingQueue is unbounded, tasks beyond the 16 busy core threads wait in the
     * queue instead of starting extra threads.
     */
    private static ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(16, 32, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    private static EventLoopGroup bossGroup = new NioEventLoopGroup();
    private static EventLoopGroup workerGroup = new NioEventLoopGroup();

    public static void submit(Runnable task){
        threadPoolExecutor.execute(task);
    }

    public static void start() throws CustomException {
        // Any groups from an earlier start are shut down before new ones are made, so start can be
        // called again. shutdownGracefully returns at once and is not awaited.
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
        bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();

        ServerBootstrap b = new ServerBootstrap();

        b.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_BACKLOG, 32768)
                .childOption(ChannelOption.SO_KEEPALIVE, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        ChannelPipeline p = ch.pipeline();

                        // Encoder and decoder are added before the handler, so
                        // ClusterServerHandler receives decoded ClusterMessage objects.
                        p.addLast(new RpcEncoder(ClusterMessage.class));
                        p.addLast(new RpcDecoder(ClusterMessage.class));
                        p.addLast(new ClusterServerHandler());
                    }
                });
        try {
            // sync blocks until the bind finishes. An interrupt is only printed, and start then
            // returns normally.
            b.bind(RPCParam.getHost(), RPCParam.getClusterPort()).sync();
            Print.warn("【集群】成功绑定到指定集群端口：  " + RPCParam.getHost() + ":" + RPCParam.getClusterPort());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
