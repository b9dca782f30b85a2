package com.dranenex.rpc.cluster;

/**
 * system status
 */
public final class RPCRunStatus {
    // network status
    public static boolean networkConnct = true;

    // database connect status of the manager
    public static Boolean managerDBConnect = true;

}
