package com.dranenex.rpc.cluster.load;

import com.dranenex.reflect.enums.RpcMethodSystemType;
import com.dranenex.reflect.meta.MethodMeta;
import com.dranenex.rpc.cluster.load.type.CalculateType;
import com.dranenex.rpc.node.ServerInfo;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 随机负载策略
 */
public class RandomLoadBalancer implements LoadBalancer {

    private static final RandomLoadBalancer instance = new RandomLoadBalancer();

    public static RandomLoadBalancer instance() {
        return instance;
    }

    /**
     * methodMetaMap must hold at least one entry, because the method type is read from its first
     * value and an empty map throws NoSuchElementException. All entries are taken to share that
     * type.
     */
    @Override
    public ServerInfo select(Map<ServerInfo, MethodMeta> methodMetaMap, ArrayList<ServerInfo> serversList) {
        // base on MethodType get Servers
        RpcMethodSystemType type = methodMetaMap.values().iterator().next().getRpcMethodSystemType();

        // no candidates given: calculate them from the method type
        if(serversList.isEmpty()){
            // The calculated list can be empty, which gives a null result below.
            serversList = getByMethodType(type,methodMetaMap);
        }

        int length = serversList.size();

        // Null means no server qualifies; a single candidate skips the random draw.
        if (length == 0) {
            return null;
        } else if (length == 1) {
            return serversList.get(0);
        }
        // 相对于常规的 Random 有线程局部变量作用，避免多线程竞争的优势。
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // nextInt(length) gives a uniform index from 0 to length-1.
        return serversList.get(random.nextInt(length));
    }

    /**
     * 计算可用服务列表
     * 通过抽象类 多态实现计算负载
     * @param methodMetaMap 所有符合要求的服务以及当前任务中的机器
     * @return  可用的机器列表
     */
    private ArrayList<ServerInfo> getByMethodType(RpcMethodSystemType type,Map<ServerInfo, MethodMeta> methodMetaMap){
        // Method 表现出的是对资源的需求
        // Node 表现出来的是 自身 是否可承载
        // 比较 自身是否可承载，依据 Method 表现出 对资源的需求属性
        return  CalculateType.get(type).calculate(methodMetaMap);
    }
}
