/*
 * Returns the shared RandomLoadBalancer for any type argument, including null.
 */
package com.dranenex.rpc.cluster.load;

public final class LoadBalancerFactory {

    public static LoadBalancer loadBalancer(LoadBalancerType type) {
        return RandomLoadBalancer.instance();
    }

    private LoadBalancerFactory() {

    }

}
