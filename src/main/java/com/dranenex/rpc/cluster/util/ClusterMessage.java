/*
 * Carries one cluster exchange between nodes as a serializable bean: a request id, a message type,
 * the sender's or responder's own server and client info, and optional tables of known clients and
 * servers. Handlers fill it before sending and read it after receipt; getters and setters store
 * and return references as given, without copying.
 */
package com.dranenex.rpc.cluster.util;

import com.dranenex.rpc.node.ClientInfo;
import com.dranenex.rpc.node.ServerInfo;
import com.dranenex.rpc.utils.RpcUtils;

import java.io.Serializable;
import java.util.Map;

/**
 * 消息实体 <br>
 */
public class ClusterMessage implements Serializable {

    /**
     * Pinned so serialized messages from other nodes still deserialize while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String requestId;

    private String clientAddr;

    /**
     * 本服务端
     */
    private ServerInfo serverInfo;

    private ClientInfo clientInfo;

    private Map<String, ClientInfo> clients;

    private Map<String, ServerInfo> servers;

    private ClusterMessageType type;

    private long callTime;

    /**
     * Generates a fresh id through RpcUtils; the type stays null until setType is called.
     */
    public ClusterMessage() {
        this.requestId = RpcUtils.buildClusterRequestId();
    }

    /**
     * Reuses the given id instead of generating one; server and client info and both tables stay
     * null.
     */
    public ClusterMessage(String requestId, ClusterMessageType type) {
        this.requestId = requestId;
        this.type = type;
    }

    //Server端
    public ClusterMessage(String requestId,
                          ClusterMessageType type,
                          ServerInfo locServer,
                          Map<String, ServerInfo> servers,
                          Map<String, ClientInfo> clients) {
        this.requestId = requestId;
        this.type = type;
        this.serverInfo = locServer;
        // The maps are stored as given, so later changes to them by the caller are visible through
        // this message.
        this.servers = servers;
        this.clients = clients;
    }

    /**
     * Same as the server form but sets client info and leaves server info null; the two differ
     * only in the type of the third argument, so a null literal there needs a cast to pick one.
     */
    public ClusterMessage(String requestId,
                          ClusterMessageType type,
                          ClientInfo clientInfo,
                          Map<String, ServerInfo> servers,
                          Map<String, ClientInfo> clients) {
        this.requestId = requestId;
        this.type = type;
        this.clientInfo = clientInfo;
        this.servers = servers;
        this.clients = clients;
    }


    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    public Map<String, ServerInfo> getServers() {
        return servers;
    }

    public void setServers(Map<String, ServerInfo> servers) {
        this.servers = servers;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(ClientInfo locClient) {
        this.clientInfo = locClient;
    }

    public Map<String, ClientInfo> getClients() {
        return clients;
    }

    public void setClients(Map<String, ClientInfo> clients) {
        this.clients = clients;
    }

    public String getClientAddr() {
        return clientAddr;
    }

    public void setClientAddr(String clientAddr) {
        this.clientAddr = clientAddr;
    }

    public long getCallTime() {
        return callTime;
    }

    public void setCallTime(long callTime) {
        this.callTime = callTime;
    }

    public ClusterMessageType getType() {
        return type;
    }

    public void setType(ClusterMessageType type) {
        this.type = type;
    }
}
