/*
 * Handles CLIENT_UPDATE messages: the request gets nothing extra, and a receiver not in client
 * mode answers with a copy of its server info, which the sender passes to
 * ClusterManager.updateNodeLoadInfo.
 */
package com.dranenex.rpc.cluster.process;

import com.dranenex.rpc.cluster.ClusterManager;
import com.dranenex.rpc.cluster.util.ClusterMessage;
import com.dranenex.rpc.cluster.util.ClusterMessageType;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.node.Node;
import com.dranenex.rpc.node.NodeInfo;
import com.dranenex.rpc.node.ServerInfo;

public class ClusterClientUpdate extends ClusterTransType {

    private static ClusterClientUpdate instance = null;

    public static ClusterClientUpdate instance() {
        if (instance == null) {
            instance = new ClusterClientUpdate();
        }

        return instance;
    }

    /**
     * No fields are added to an update request from a client.
     */
    @Override
    public void sendBefore(ClusterMessage request, NodeInfo remoteNode, ClusterMessageType type) {
    }

    @Override
    public void receiveAfter(ClusterMessage clusterResponse, ClusterMessage clusterRequest,
                             ClusterMessageType type) {
        super.receiveAfter(clusterResponse, clusterRequest, type);

        // In client mode the response's server info is left as the caller built it.
        if (!RPCParam.isClientMode()) {
            // A new ServerInfo built from the local one with a false flag is sent, not the local
            // object itself.
            ServerInfo tempNode = new ServerInfo(Node.getServerInfo(), false);
            clusterResponse.setServerInfo(tempNode);
        }
    }

    @Override
    public void receiveResponseAfter(ClusterMessage clusterResponse, ClusterMessageType type) {
        super.receiveResponseAfter(clusterResponse, type);

        ClusterManager.updateNodeLoadInfo(clusterResponse.getServerInfo());
    }


}
