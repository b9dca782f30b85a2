/*
 * Tracks cluster join events as in-flight MonitorClusterLog records, keyed by request id plus a
 * number. When a record is finished it moves to a queue, which a scheduled MonitorLogFlusher
 * drains into t_monitor_cluster_log. generatorClusterLog must run before updateClusterLog for the
 * same id and number, because the update removes the record and does nothing if it is absent.
 * Update messages are never recorded.
 */
package com.dranenex.rpc.monitor;

import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.auth.RPCDBManager;
import com.dranenex.rpc.cluster.util.ClusterMessage;
import com.dranenex.rpc.cluster.util.ClusterMessageType;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.db.DBexecuteVoid;
import com.dranenex.rpc.node.NodeInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;

public class ClusterLogManager {

    /**
     * In-flight records, held in a concurrent map so that entries can be put and removed from
     * several threads.
     */
    private static Map<String, MonitorClusterLog> logMap = new ConcurrentHashMap<String, MonitorClusterLog>();

    public static Map<String, MonitorClusterLog> getLogMap() {
        return logMap;
    }

    /**
     * The two join types get readable labels, and any other non-update type is stored as an
     * error-type record. Reusing the same request id and num replaces the earlier record.
     */
    public static void generatorClusterLog(ClusterMessage request, NodeInfo nodeInfo, ClusterMessageType type, int num) {
        if (type == ClusterMessageType.CLIENT_UPDATE || type == ClusterMessageType.SERVER_UPDATE) {
            return;
        }
        String tempType =null;
        switch (type) {
            case SERVER_JOIN:
                tempType = "服务端加入";
                break;
            case CLIENT_JOIN:
                tempType = "客户端加入";
                break;
            default:
                tempType = "错误类型";
        }
        // The key is the request id followed by "[num]", so id abc with num 2 gives abc[2];
        // updateClusterLog builds it the same way.
        String requestId = request.getRequestId() + "[" + num + "]";
        MonitorClusterLog monitorClusterLog = new MonitorClusterLog(requestId, tempType, nodeInfo);
        logMap.put(monitorClusterLog.getRequestId(), monitorClusterLog);
    }

    public static void updateClusterLog(String requestId, boolean status, String error, int num) {
        MonitorClusterLog monitorClusterLog = logMap.remove(requestId + "[" + num + "]");
        if (monitorClusterLog == null) {
            return;
        }
        // A failed finish relabels the record as a client or server disconnect, depending on this
        // node's mode, and keeps the error text.
        if (!status) {
            monitorClusterLog.setType(RPCParam.isClientMode() ? "客户端断开" : "服务端断开");
            monitorClusterLog.setErrors(error);
        }
        // Replaces totalTime with the current time minus its stored value, so the stored value
        // serves as a start time in milliseconds.
        monitorClusterLog.setTotalTime(System.currentTimeMillis() - monitorClusterLog.getTotalTime());
        monitorClusterLog.setEnd(1);
        monitorClusterLogQueue.add(monitorClusterLog);
    }

    /**
     * Holds finished records waiting to be written. updateClusterLog and addMonitorCallQueue fill
     * it, and MonitorLogFlusher drains it.
     */
    static ConcurrentLinkedQueue<MonitorClusterLog> monitorClusterLogQueue = new ConcurrentLinkedQueue<MonitorClusterLog>();

    public static void addMonitorCallQueue(MonitorClusterLog monitorClusterLog) {
        monitorClusterLogQueue.add(monitorClusterLog);
    }

    public static void start() {
        ScheduledExecutorService scheduledThreadPool = Executors.newScheduledThreadPool(2);
        // The first flush runs after 1 second, then every getClusterUpdateTime seconds; each call
        // to start creates another pool.
        scheduledThreadPool.scheduleAtFixedRate(new MonitorLogFlusher(), 1l, RPCParam.getClusterUpdateTime(), TimeUnit.SECONDS);
    }

    static void monitorCallDB(final MonitorClusterLog monitorClusterLog) throws CustomException {
        RPCDBManager.execute(new DBexecuteVoid() {
            @Override
            public void execute(EntityManager em) {
                // Positional insert with twelve bound values and SYSDATE() last, so the parameter
                // order must follow the table's column order.
                em.createNativeQuery("insert into t_monitor_cluster_log value(?,?,?,?,?,?,?,?,?,?,?,?,SYSDATE())").
                        setParameter(1, monitorClusterLog.getRequestId()).
                        setParameter(2, monitorClusterLog.getType()).
                        setParameter(3, monitorClusterLog.getSenderAddr()).
                        setParameter(4, monitorClusterLog.getSenderMac()).
                        setParameter(5, monitorClusterLog.getSenderCpu()).
                        setParameter(6, monitorClusterLog.getReceiverAddr()).
                        setParameter(7, monitorClusterLog.getReceiverMac()).
                        setParameter(8, monitorClusterLog.getReceiverCpu()).
                        setParameter(9, monitorClusterLog.getErrors()).
                        setParameter(10, monitorClusterLog.getTotalTime()).
                        setParameter(11, monitorClusterLog.getEnd()).
                        setParameter(12, monitorClusterLog.getRemark()).
                        executeUpdate();
            }
        });
    }
}
