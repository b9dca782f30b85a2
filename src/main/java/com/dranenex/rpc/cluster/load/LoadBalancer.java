/*
 * Contract for choosing one server from candidates that have already been filtered, with the
 * method metadata each server offers.
 */
package com.dranenex.rpc.cluster.load;

import com.dranenex.reflect.meta.MethodMeta;
import com.dranenex.rpc.node.ServerInfo;

import java.util.ArrayList;
import java.util.Map;

public interface LoadBalancer {

    /**
     * 根据负载策略选择服务。
     * 传入的参数应该是一个经过多重过滤的结果集
     * @param methodMetaMap      可用的服务列表（不是全集）
     * @return           符合要求的服务
     */
    ServerInfo select (Map<ServerInfo, MethodMeta> methodMetaMap, ArrayList<ServerInfo> serversList);
}
