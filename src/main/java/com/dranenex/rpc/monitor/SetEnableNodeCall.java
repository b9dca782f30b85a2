/*
 * Enables or disables one cluster node by address. firstExecute writes the new status to the
 * MonitorNode row whose id is that address and records whether the write worked in the shared
 * error flag. localexecuteVoid then applies the same status to this JVM's in-memory view. If the
 * address is this node's own cluster address, it updates the local server info and local monitor
 * node; otherwise it updates the cached entries for the other node. A failed database write leaves
 * memory untouched.
 */
package com.dranenex.rpc.monitor;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.auth.RPCDBManager;
import com.dranenex.rpc.cluster.ClusterManager;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.core.SynRemoteAllCall;
import com.dranenex.rpc.db.DBexecuteVoid;
import com.dranenex.rpc.node.Node;
import com.dranenex.rpc.node.ServerInfo;

import javax.persistence.EntityManager;

/**
 * 启用/禁用节点：先写数据库，再设置各节点内存
 */
class SetEnableNodeCall extends SynRemoteAllCall {
	/**
	 * Either "启用" or "禁用", chosen in the constructor. The same string is written to the database
	 * and set on every in-memory object, so both always hold the same value.
	 */
	private final String status;
	/**
	 * Cluster address of the node being switched. It is used as the MonitorNode id in the database
	 * and as the key into the in-memory maps.
	 */
	private final String opearAddr;

	SetEnableNodeCall(boolean enable, String opearAddr) {
		this.status = enable ? "启用" : "禁用";
		this.opearAddr = opearAddr;
	}

	/**
	 * Written by firstExecute and read by localexecuteVoid on this same instance. When it is true,
	 * the database write failed and localexecuteVoid returns without changing memory.
	 */
	boolean error = false;

	@Override
	protected boolean firstExecute(int sendType, String activateKey, String serviceName, String methodName, Object... params) throws CustomException {
		// The in-memory updates depend on this result: a false return from updateStatus sets
		// error.
		error = !updateStatus("MonitorNode", status, opearAddr);
		return !error;
	}

	/**
	 * 写入节点、服务或方法的状态，成功时返回true
	 */
	static boolean updateStatus(final String entity, final String status, final String id) {
		// Any exception thrown inside the database work, including one from executeUpdate, is
		// caught below and turned into false. A caller therefore only gets a boolean and never an
		// exception.
		try {
			RPCDBManager.execute(new DBexecuteVoid() {
				@Override
				public void execute(EntityManager manager) {
					// Only the entity name is concatenated into the query. Status and id are bound
					// as positional parameters 1 and 2. The update's row count is not checked, so
					// an id that matches no row still returns true.
					manager.createQuery("update " + entity + " set status=? where id=?")
							.setParameter(1, status)
							.setParameter(2, id)
							.executeUpdate();
				}
			});
			return true;
		} catch (Exception e) {
			Print.error("【监控】" + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void localexecuteVoid(int sendType, String activateKey, String serviceName, String methodName, Object... params) {
		if (error) {
			return;
		}
		// Compares the target address with this node's own cluster address to decide which
		// in-memory copies to change.
		if (opearAddr.equals(RPCParam.getClusterAddr())) {
			// Each in-memory object may not exist yet, so each one is null-checked and skipped if
			// absent.
			if (Node.getServerInfo() != null) {
				Node.getServerInfo().setStatus(status);
			}
			if (MonitorManager.localMonitorNode != null) {
				MonitorManager.localMonitorNode.setStatus(status);
			}
		} else {
			// The target is another node, so only this JVM's cached view of it changes here. The
			// statuses on that node's own objects are set when it runs this same call for itself.
			ServerInfo serverInfo = ClusterManager.getServerInfos().get(opearAddr);
			if (serverInfo != null) {
				serverInfo.setStatus(status);
			}
			MonitorNode monitorNode = MonitorManager.monitorNodeMap.get(opearAddr);
			if (monitorNode != null) {
				monitorNode.setStatus(status);
			}
		}
		// The log line is printed whenever the database write succeeded, even if none of the
		// in-memory objects were found.
		Print.warn("【监控】节点:" + RPCParam.getClusterAddr() + "成功" + status + "节点" + opearAddr);
	}
}
