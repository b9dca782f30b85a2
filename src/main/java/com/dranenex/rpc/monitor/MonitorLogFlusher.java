/*
 * Scheduled task that drains the finished cluster-log queue, saving each record through
 * DBManager.executeSuccess wrapped in a MonitorLogSaver.
 */
package com.dranenex.rpc.monitor;

import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.db.DBManager;

class MonitorLogFlusher implements Runnable {

    @Override
    public void run() {
        // Catching Throwable keeps an error from cancelling later fixed-rate runs; whatever is
        // still queued waits for the next run.
        try {
            MonitorClusterLog log = null;
            while (!ClusterLogManager.monitorClusterLogQueue.isEmpty()) {
                log = ClusterLogManager.monitorClusterLogQueue.poll();
                DBManager.executeSuccess(new MonitorLogSaver(log), RPCParam.dbConnectId, 5);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
