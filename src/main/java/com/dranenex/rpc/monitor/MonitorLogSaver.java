/*
 * Wraps one MonitorClusterLog so the flusher can hand it to DBManager.
 */
package com.dranenex.rpc.monitor;

import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.db.DBexecuteVoid;

import javax.persistence.EntityManager;

class MonitorLogSaver extends DBexecuteVoid {

    private final MonitorClusterLog log;

    MonitorLogSaver(MonitorClusterLog log) {
        this.log = log;
    }

    @Override
    public void execute(EntityManager em) throws CustomException {
        // The given EntityManager goes unused, because monitorCallDB runs its own insert through
        // RPCDBManager.
        ClusterLogManager.monitorCallDB(log);
    }
}
