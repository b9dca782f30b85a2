/*
 * Sends a rejoin request to the cluster manager at a given host and port, after checking that the
 * key, host and port are present.
 */
package com.dranenex.rpc.cluster.client;

import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.call.CallManager;
import com.dranenex.rpc.call.client.Request;
import com.dranenex.rpc.core.SystemCodeManager;

public class ClusterProxy {

    private static int timeOut = 5000;

    /**
     * Builds a "clusterManager"/"reJoinCluster" request carrying userKey, with timeOut 5000 passed
     * to setTo. Returns true whenever CallManager.call returns without throwing.
     */
    public static boolean rejoinCluster(String userKey, String toHost, int toPort) throws CustomException {
        ClusterProxy.authNull(userKey, toHost, toPort);
        Request request = new Request(null, "clusterManager", "reJoinCluster");
        request.setActivateId(userKey);
        request.setTo(toHost, toPort, timeOut);
        CallManager.call(request);
        return true;
    }

    /**
     * Checks run in order, so the first missing value decides the exception. For example, port 0
     * with a valid key and host throws CailPortNull.
     */
    private static void authNull(String userKey, String toHost, int toPort) throws CustomException {
        if (StringUtils.isNull(userKey)) {
            throw SystemCodeManager.AuthUserKeyNull;
        }
        if (StringUtils.isNull(toHost)) {
            throw SystemCodeManager.CailHostNull;
        }
        if (toPort <= 0) {
            throw SystemCodeManager.CailPortNull;
        }
    }
}
