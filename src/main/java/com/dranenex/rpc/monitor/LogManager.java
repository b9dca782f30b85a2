/*
 * Writes info-level log lines for cluster join traffic and for RPC calls, built from message or
 * request fields and this node's cluster address.
 */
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
        // Only SERVER_JOIN and CLIENT_JOIN messages are logged, and every other type is skipped.
        // The label comes from SystemData.clusterTypeMap, and info is appended unchanged.
        if (request.getType() == ClusterMessageType.SERVER_JOIN || request.getType() == ClusterMessageType.CLIENT_JOIN) {
            Print.info("【集群】【" + SystemData.clusterTypeMap.get(request.getType()) + "】由" + RPCParam.getClusterAddr()
                    + " 发往 " + addr + info);
        }
    }

    /**
     * 集群加入消息的接收日志
     */
    public static void clusterReceiverLog(ClusterMessage request, String info) {
        if (request.getType() == ClusterMessageType.SERVER_JOIN || request.getType() == ClusterMessageType.CLIENT_JOIN) {
            Print.info("【集群】【" + SystemData.clusterTypeMap.get(request.getType()) + "】" + RPCParam.getClusterAddr()
                    + " 接收到 " + request.getClientAddr() + info);
        }
    }

    /**
     * Logs the request id, target node, service and method with result appended, and applies no
     * type filter, unlike the cluster logs.
     */
    public static void callLog(RpcRequest rpcRequest, String addr, String result) {
        Print.info("【调用】【" + rpcRequest.getRequestId() + "】"
                + "调用的节点【" + addr + "】" + rpcRequest.getServiceName() + "接口的"
                + rpcRequest.getMethodName() + "方法" + result);
    }


}
