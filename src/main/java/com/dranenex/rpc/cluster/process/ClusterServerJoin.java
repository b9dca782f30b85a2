/*
 * Handles SERVER_JOIN messages and logs each leg through ClusterLogManager. The sender attaches
 * its server info and logs with the value 1. The receiver fills the response with its tables and
 * own info, records the joiner and logs with 2. The sender then adopts those tables, logs with 3
 * and finally calls ClusterManager.sendJoin2Client.
 */
package com.dranenex.rpc.cluster.process;

import com.dranenex.rpc.cluster.ClusterManager;
import com.dranenex.rpc.cluster.util.ClusterMessage;
import com.dranenex.rpc.cluster.util.ClusterMessageType;
import com.dranenex.rpc.monitor.ClusterLogManager;
import com.dranenex.rpc.node.Node;
import com.dranenex.rpc.node.NodeInfo;

public class ClusterServerJoin extends ClusterTransType {

    private static ClusterServerJoin instance = null;

    public static ClusterServerJoin instance() {
        if (instance == null) {
            instance = new ClusterServerJoin();
        }

        return instance;
    }

    @Override
    public void sendBefore(ClusterMessage request, NodeInfo remoteNode, ClusterMessageType type) {
        if (Node.getServerInfo() != null) {
            request.setServerInfo(Node.getServerInfo());
        }

        // The log entry is written even when no server info was attached.
        ClusterLogManager.generatorClusterLog(request, remoteNode, type, 1);
    }

    @Override
    public void receiveAfter(ClusterMessage clusterResponse, ClusterMessage clusterRequest, ClusterMessageType type) {
        super.receiveAfter(clusterResponse, clusterRequest, type);

        clusterResponse.setClients(ClusterManager.getClientInfos());
        clusterResponse.setServers(ClusterManager.getServerInfos());
        clusterResponse.setClientInfo(Node.getClientInfo());
        clusterResponse.setServerInfo(Node.getServerInfo());

        ClusterManager.addNode(clusterRequest.getServerInfo());

        // The request's own id keys both the new log entry and its update, and the joiner's server
        // info is passed as the remote node.
        ClusterLogManager.generatorClusterLog(clusterRequest, clusterRequest.getServerInfo(), type, 2);
        ClusterLogManager.updateClusterLog(clusterRequest.getRequestId(), true, null, 2);
    }

    @Override
    public void receiveResponseAfter(ClusterMessage clusterResponse, ClusterMessageType type) {
        super.receiveResponseAfter(clusterResponse, type);

        ClusterManager.setClientInfos(clusterResponse.getClients());
        ClusterManager.setServerInfos(clusterResponse.getServers());
        ClusterManager.addNode(clusterResponse.getClientInfo());
        ClusterManager.addNode(clusterResponse.getServerInfo());

        // Client info is preferred as the logged remote node; if the response has neither, no
        // entry is generated but updateClusterLog still runs for the request id.
        if (clusterResponse.getClientInfo() != null) {
            ClusterLogManager.generatorClusterLog(clusterResponse, clusterResponse.getClientInfo(), type, 3);
        } else if (clusterResponse.getServerInfo() != null) {
            ClusterLogManager.generatorClusterLog(clusterResponse, clusterResponse.getServerInfo(), type, 3);
        }
        ClusterLogManager.updateClusterLog(clusterResponse.getRequestId(), true, null, 3);

        // Runs last, after the local tables have been replaced.
        ClusterManager.sendJoin2Client(type);
    }

}
