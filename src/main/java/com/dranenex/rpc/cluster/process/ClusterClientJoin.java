/*
 * Handles CLIENT_JOIN messages: the request carries the local client info, the receiver answers
 * with its client and server tables plus its own client and server info and records the joiner,
 * and the sender replaces its tables from that answer. One shared instance is created lazily and
 * registered in ClusterTransType.
 */
package com.dranenex.rpc.cluster.process;

import com.dranenex.rpc.cluster.ClusterManager;
import com.dranenex.rpc.cluster.util.ClusterMessage;
import com.dranenex.rpc.cluster.util.ClusterMessageType;
import com.dranenex.rpc.node.Node;
import com.dranenex.rpc.node.NodeInfo;

public class ClusterClientJoin extends ClusterTransType {

    private static ClusterClientJoin instance = null;

    public static ClusterClientJoin instance() {
        if (instance == null) {
            instance = new ClusterClientJoin();
        }

        return instance;
    }

    @Override
    public void sendBefore(ClusterMessage request, NodeInfo remoteNode, ClusterMessageType type) {
        // When this node has no client info, the request goes out without one.
        if (Node.getClientInfo() != null) {
            request.setClientInfo(Node.getClientInfo());
        }
    }

    @Override
    public void receiveAfter(ClusterMessage clusterResponse, ClusterMessage clusterRequest, ClusterMessageType type) {
        super.receiveAfter(clusterResponse, clusterRequest, type);

        clusterResponse.setClients(ClusterManager.getClientInfos());
        clusterResponse.setServers(ClusterManager.getServerInfos());
        clusterResponse.setClientInfo(Node.getClientInfo());
        clusterResponse.setServerInfo(Node.getServerInfo());

        // The joiner is recorded from the request's client info, which sendBefore may have left
        // unset.
        ClusterManager.addNode(clusterRequest.getClientInfo());
    }

    @Override
    public void receiveResponseAfter(ClusterMessage clusterResponse, ClusterMessageType type) {
        super.receiveResponseAfter(clusterResponse, type);

        // The local tables are replaced wholesale by the receiver's, then the receiver's own
        // client and server info are added separately.
        ClusterManager.setClientInfos(clusterResponse.getClients());
        ClusterManager.setServerInfos(clusterResponse.getServers());
        ClusterManager.addNode(clusterResponse.getClientInfo());
        ClusterManager.addNode(clusterResponse.getServerInfo());
    }

}
