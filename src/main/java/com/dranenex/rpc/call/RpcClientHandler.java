/*
 * Routes each RpcResponse that a client connection receives back to the caller waiting for it,
 * keyed by request id. The sync map is checked first, and a matching future is completed.
 * Otherwise a registered async callback gets the response converted to a Response. Because both
 * paths remove the entry, a second response with the same id finds nothing and is dropped.
 */
package com.dranenex.rpc.call;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.rpc.call.client.AsyncCallback;
import com.dranenex.rpc.call.core.RpcResponse;
import com.dranenex.rpc.utils.RpcFuture;
import com.dranenex.rpc.utils.RpcUtils;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * RPC客户端实现
 */

@ChannelHandler.Sharable
public class RpcClientHandler extends SimpleChannelInboundHandler<RpcResponse> {

    /**
     * Owner of the maps of pending sync futures and async callbacks; this handler shares them with
     * it.
     */
    private CallClientImpl callClientImpl;

    public RpcClientHandler(CallClientImpl callClientImpl) {
        this.callClientImpl = callClientImpl;
    }

    /**
     * 当有异常出现时，调用该方法
     */
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // A remote shutdown only closes the channel, while any other error is logged before the
        // channel is closed.
        if(RpcUtils.isRmtShutDownException(cause)){
            ctx.close();
            return;
        }
        Print.error("【调用】节点接收返回的消息出现错误，异常原因:"+cause.getMessage());
        ctx.close();
    }

    /**
     * 当有消息到来时，调用该方法
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, RpcResponse rpcResponse) throws Exception {
        String requestId = rpcResponse.getRequestId();
        RpcFuture<RpcResponse> future = callClientImpl.getCallSyncMap().remove(requestId);
        if(future!=null){
            future.setResponse(rpcResponse);
        }else{
            AsyncCallback callback = callClientImpl.getCallAsyncCallbackMap().remove(requestId);
            if(callback!=null){
                callback.execute(rpcResponse.toResponse());
            }
        }
    }

}
