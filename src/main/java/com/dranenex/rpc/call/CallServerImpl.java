/*
 * Starts the Netty server that accepts remote call requests, and keeps a shared worker pool for
 * running them. start first creates the pool from the configured core and maximum sizes. It then
 * builds a bootstrap whose per-connection pipeline decodes RpcRequest objects, encodes RpcResponse
 * objects and hands each request to CallServerHandler, and finally binds the configured host and
 * call port. submit runs tasks on the pool that start created, so start must be called first.
 */
package com.dranenex.rpc.call;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.call.core.RpcRequest;
import com.dranenex.rpc.call.core.RpcResponse;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.utils.RpcDecoder;
import com.dranenex.rpc.utils.RpcEncoder;
import com.dranenex.rpc.utils.RpcUtils;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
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

/**
 * 调用方法服务端代理实现
 */
public class CallServerImpl {

    /**
     * Set only in start and shared by every caller of submit.
     */
    private static ThreadPoolExecutor threadPoolExecutor;

    public static void submit(Runnable task) {
        threadPoolExecutor.execute(task);
    }

    private CallServerImpl() {
    }

    public static void start() throws CustomException {

        // Sizes the worker event loop group at one thread per available processor.
        int cpuNum = Runtime.getRuntime().availableProcessors();

        //服务端的线程池使用配置的参数
        threadPoolExecutor = RpcUtils.getThreadPoolExectutor(RPCParam.getCorePoolSize(),RPCParam.getMaxiMumPoolSize());

        // One boss thread accepts connections, and both groups use daemon threads, so they do not
        // keep the JVM alive on their own.
        EventLoopGroup bossGroup = new NioEventLoopGroup(1, new DefaultThreadFactory("NettyServerBoss", true));
        EventLoopGroup workerGroup = new NioEventLoopGroup(cpuNum, new DefaultThreadFactory("NettyServerWorker", true));

        ServerBootstrap bootstrap = new ServerBootstrap();
        // SO_BACKLOG sets the length of the pending-accept queue. The child options apply to each
        // accepted socket: keep-alive on, Nagle's delay off and pooled buffers.
        bootstrap.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_BACKLOG, 32768)
                .childOption(ChannelOption.SO_KEEPALIVE, true)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        ChannelPipeline pipeline = ch.pipeline();
                        // The decoder must come before CallServerHandler so that the handler
                        // receives RpcRequest objects rather than raw bytes.
                        pipeline.addLast(new RpcDecoder(RpcRequest.class));
                        pipeline.addLast(new RpcEncoder(RpcResponse.class));
                        pipeline.addLast(new CallServerHandler());
                    }
                });

        // 开始绑定server
        try {
            // sync blocks until the bind completes. An interrupt while waiting is only logged, and
            // start returns without throwing.
            bootstrap.bind(RPCParam.getHost(),RPCParam.getCallPort()).sync();
            Print.warn("【调用】成功绑定到指定调用端口：  "+RPCParam.getHost()+":"+RPCParam.getCallPort());
        } catch (InterruptedException e) {
            Print.error("【调用】绑定端口失败");
        }
    }

}
