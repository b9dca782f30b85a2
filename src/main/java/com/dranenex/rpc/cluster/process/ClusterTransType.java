/*
 * Dispatches cluster message handling by type: a static table maps four message types to singleton
 * handlers whose hooks add data to outgoing requests, fill responses on the receiving side and
 * apply responses on the sending side. By default the receive hooks do nothing and a failed send
 * disconnects the address.
 */
package com.dranenex.rpc.cluster.process;

import com.dranenex.rpc.cluster.ClusterManager;
import com.dranenex.rpc.cluster.util.ClusterMessage;
import com.dranenex.rpc.cluster.util.ClusterMessageType;
import com.dranenex.rpc.node.NodeInfo;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ClusterTransType {

    private static final Map<ClusterMessageType, ClusterTransType> ClusterTransTypeMap = new LinkedHashMap<ClusterMessageType, ClusterTransType>();

    static {
        ClusterTransTypeMap.put(ClusterMessageType.CLIENT_JOIN, ClusterClientJoin.instance());
        ClusterTransTypeMap.put(ClusterMessageType.SERVER_JOIN, ClusterServerJoin.instance());
        ClusterTransTypeMap.put(ClusterMessageType.CLIENT_UPDATE, ClusterClientUpdate.instance());
        ClusterTransTypeMap.put(ClusterMessageType.SERVER_UPDATE, ClusterServerUpdate.instance());
    }

    /**
     * Returns null for SERVER_DISCONNECT and CLIENT_DISCONNECT, which have no handler registered.
     */
    public static ClusterTransType get(ClusterMessageType type) {
        return ClusterTransTypeMap.get(type);
    }

    public abstract void sendBefore(ClusterMessage request, NodeInfo remoteNode, ClusterMessageType type);

    public void receiveAfter(ClusterMessage clusterResponse, ClusterMessage clusterRequest, ClusterMessageType type) {

    }

    public void receiveResponseAfter(ClusterMessage clusterResponse, ClusterMessageType type) {
    }

    /**
     * No handler shown overrides this, so every failed send drops the target through
     * ClusterManager.disconnect.
     */
    public void sendFail(String address, ClusterMessageType type) {
        ClusterManager.disconnect(address);
    }

}
