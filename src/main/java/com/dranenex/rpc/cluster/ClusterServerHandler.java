/*
 * Receives cluster messages on a Netty channel and hands each one to ClusterServerImpl.submit, so
 * processing happens in a submitted task. The task builds a reply with the request's id and type,
 * lets the ClusterTransType entry for that type fill it, stamps the local cluster address and
 * elapsed time, then writes it back on the same channel.
 */
package com.dranenex.rpc.cluster;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.rpc.cluster.process.ClusterTransType;
import com.dranenex.rpc.cluster.util.ClusterMessage;
import com.dranenex.rpc.cluster.util.ClusterMessageType;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.monitor.LogManager;
import com.dranenex.rpc.utils.RpcUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

public class ClusterServerHandler extends SimpleChannelInboundHandler<ClusterMessage>
{

    @Override
    protected void channelRead0(final ChannelHandlerContext ctx, final ClusterMessage clusterRequest) throws Exception
    {
        ClusterServerImpl.submit(new Runnable()
        {
            @Override
            public void run()
            {
                // The start time is taken inside the task, so callTime leaves out any wait before
                // the task ran.
                long startTime = System.currentTimeMillis();
                ClusterMessageType type = clusterRequest.getType();
                LogManager.clusterReceiverLog(clusterRequest, "的集群信息");
                ClusterMessage clusterResponse = new ClusterMessage(clusterRequest.getRequestId(), type);

                // 客户端模式下收到客户端加入/更新消息时记录错误，且不处理该消息
                if (RPCParam.isClientMode()
                        && (type == ClusterMessageType.CLIENT_JOIN || type == ClusterMessageType.CLIENT_UPDATE))
                {
                    LogManager.clusterReceiverLog(clusterRequest, "出错，客户端和客户端不能通讯！");
                    // No reply is written here, so the sender gets no response.
                    return;
                }

                ClusterTransType.get(clusterRequest.getType()).receiveAfter(clusterResponse, clusterRequest,
                        clusterResponse.getType());
                clusterResponse.setClientAddr(RPCParam.getClusterAddr());

                clusterResponse.setCallTime(System.currentTimeMillis() - startTime);
                ctx.writeAndFlush(clusterResponse);
            }
        });
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
    {
        // A remote shutdown closes the channel without printing an error.
        if (RpcUtils.isRmtShutDownException(cause))
        {
            ctx.close();
            return;
        }

        Print.error("【集群】消息出现异常，异常原因:" + cause.getMessage());
        ctx.close();
    }

}
