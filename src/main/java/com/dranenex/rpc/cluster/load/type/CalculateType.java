/*
 * Base class of the calculators that narrow a map of servers to a candidate list. A static
 * registry maps each RpcMethodSystemType to one shared calculator instance. RandomLoadBalancer
 * looks up the calculator through get when it has no candidates, and then picks among the returned
 * servers.
 */
package com.dranenex.rpc.cluster.load.type;

import com.dranenex.reflect.enums.RpcMethodSystemType;
import com.dranenex.reflect.meta.MethodMeta;
import com.dranenex.rpc.node.ServerInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 负载类
 */
public abstract class CalculateType {

    /**
     * Filled once by the static initializer with five entries; nothing shown changes it
     * afterwards.
     */
    private static Map<RpcMethodSystemType,CalculateType> calculateTypeMap = new HashMap<>();

    static {
        calculateTypeMap.put(RpcMethodSystemType.Cpu,new CalculateCpu());
        calculateTypeMap.put(RpcMethodSystemType.Memory,new CalculateMemory());
        calculateTypeMap.put(RpcMethodSystemType.Network,new CalculateNetWork());
        calculateTypeMap.put(RpcMethodSystemType.Normal,new CalculateNormal());
        calculateTypeMap.put(RpcMethodSystemType.Io,new CalculateIo());
    }

    /**
     * 计算可用的服务器列表
     * @param methodMetaMap 所有符合要求的服务以及当前任务中的机器
     * @return 可用的机器列表
     */
    public abstract ArrayList<ServerInfo> calculate(Map<ServerInfo, MethodMeta> methodMetaMap);

    /**
     * 获取计算负载的方式
     * @param type 计算的类型
     * @return 计算的具体方式
     */
    public static CalculateType get(RpcMethodSystemType type){
        // Returns null for a type with no entry, such as null, because HashMap.get finds no key.
        return calculateTypeMap.get(type);
    }
}
