package com.dranenex.rpc.monitor;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.rpc.call.core.RpcRequest;
import com.dranenex.rpc.cluster.util.ClusterMessage;
import com.dranenex.rpc.cluster.util.ClusterMessageType;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.core.SystemData;

public final class LogManager {

    /**
     * 集群加入消息的发送日志
     */
    public static void clusterSenderLog(ClusterMessage request, String addr, String info) {
        if (request.getType() == ClusterMessageType.SERVER_JOIN || request.getType() == ClusterMessageType.CLIENT_JOIN) {
            Print.info(new StringBuilder("【集群】【").append(SystemData.clusterTypeMap.get(request.getType())).append("】由").append(RPCParam.getClusterAddr()).
                    append(" 发往 ").append(addr).append(info).toString());
        }
    }

    /**
     * 集群加入消息的接收日志
     */
    public static void clusterReceiverLog(ClusterMessage request, String info) {
        if (request.getType() == ClusterMessageType.SERVER_JOIN || request.getType() == ClusterMessageType.CLIENT_JOIN) {
            Print.info(new StringBuilder("【集群】【").append(SystemData.clusterTypeMap.get(request.getType())).append("】").append(RPCParam.getClusterAddr()).
                    append(" 接收到 ").append(request.getClientAddr()).append(info).toString());
        }
    }

    public static void callLog(RpcRequest rpcRequest, String addr, String result) {
        Print.info(new StringBuilder("【调用】【").append(rpcRequest.getRequestId()).append("】").
                append("调用的节点【").append(addr).append("】").append(rpcRequest.getServiceName()).append("接口的").
                append(rpcRequest.getMethodName()).append("方法").append(result).toString());
    }


}
