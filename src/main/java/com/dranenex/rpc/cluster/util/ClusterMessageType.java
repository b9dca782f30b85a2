/*
 * Lists the six cluster message kinds, each paired with a bracketed display label returned by
 * getValue.
 */
package com.dranenex.rpc.cluster.util;

/**
 * 报文类型 <br>
 */
public enum ClusterMessageType {

    SERVER_JOIN("【服务端加入】"),

    SERVER_UPDATE("【服务端更新】"),

    CLIENT_JOIN("【客户端加入】"),

    CLIENT_UPDATE("【客户端更新】"),

    SERVER_DISCONNECT("【服务端断开】"),

    CLIENT_DISCONNECT("【客户端断开】");


    private String value;

    ClusterMessageType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
