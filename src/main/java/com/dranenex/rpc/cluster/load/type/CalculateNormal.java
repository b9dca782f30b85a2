/*
 * Filters servers against three configured thresholds instead of ranking them. calculate keeps
 * every server that isHighLoad rejects as not overloaded. The CPU and network gates are read from
 * RPCParam once and cached in static fields, while the memory gate is read on each check. Any
 * number of servers can pass, including none.
 */
package com.dranenex.rpc.cluster.load.type;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.reflect.meta.MethodMeta;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.node.ServerInfo;

import java.util.ArrayList;
import java.util.Map;

/**
 * 都无瓶颈标准  计算
 * 角度：
 *  CPU 是否有闲置
 *  内存是否够用
 *  网络是否畅通
 */
public class CalculateNormal extends CalculateType {
    /**
     * Zero until first use. The getters load them lazily from RPCParam.
     */
    private static int cpuGate;
    private static long network;

    /**
     * 都没有达到极限
     * @param methodMetaMap     所有符合要求的服务以及当前任务中的机器
     * @return  未达到高负载的机器列表
     */
    @Override
    public ArrayList<ServerInfo> calculate(Map<ServerInfo, MethodMeta> methodMetaMap) {
        ArrayList<ServerInfo> nodesList = new ArrayList<>(16);

        // The map values are ignored; only the server keys are tested.
        for (ServerInfo serverInfo : methodMetaMap.keySet()){
            if(!isHighLoad(serverInfo)){
                nodesList.add(serverInfo);
            }
        }

        return nodesList;
    }

    /**
     * 所谓 高负载指  资源规划负载
     * 只要一个资源不能承载，即为高负载
     * 判定依据参考系统配置
     * @param serverInfo    Node Info
     * @return  if high-load  return  true
     */
    public static boolean isHighLoad(ServerInfo serverInfo) {
        // A server passes only if all three comparisons are strict wins. CPU equal to the gate
        // counts as high load, as does free memory equal to its gate.
        if (    serverInfo.getCpu() < getCpuGate()
                && serverInfo.getFreeMemory() > getMemoryGate()
                && serverInfo.getNetFlow() < getNetwork()) {
            return false;
        }
        // Every rejected server is logged with its values next to the gates.
        Print.error("【负载】不合适的节点信息:"+serverInfo.getAddress()+" cpu使用率 : [" +serverInfo.getCpu()+" < "+ getCpuGate()+"] "+
                "剩余内存 : [" + serverInfo.getFreeMemory() + " > "+ getMemoryGate()+"] "+
                "网络速率: [" + serverInfo.getNetFlow()+ " < "+ getNetwork() + " ]");
        return true;
    }

    /**
     * The value is cached only once it is positive. If RPCParam returns zero or less, it is
     * fetched again on each call.
     */
    private static int getCpuGate() {
        if(cpuGate <= 0){
            cpuGate =  RPCParam.getCpuGate();
        }
        return cpuGate;
    }

    /**
     * Not cached, so a change in RPCParam takes effect on the next check.
     */
    private static int getMemoryGate() {
        return RPCParam.getFreeMemoryGate();
    }

    /**
     * Same lazy caching rule as the CPU gate: a non-positive value is refetched each time.
     */
    private static long getNetwork() {
        if(network <= 0){
            network =  RPCParam.getNetworkGate();
        }
        return network;
    }


}
