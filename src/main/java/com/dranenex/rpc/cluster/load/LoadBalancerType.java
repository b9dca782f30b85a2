/*
 * Load strategies. RANDOM is the only constant, and getDefault returns it.
 */
package com.dranenex.rpc.cluster.load;

/**
 * 负载策略定义
 *  根据任务类型的不同来获取可用的服务器
 *  可用服务器中随机分配
 */
public enum LoadBalancerType {

    /**
     * 随机负载策略
     */
    RANDOM;

    public static LoadBalancerType getDefault() {
        return RANDOM;
    }
}
