/*
 * Enables or disables one method on one node across the cluster, built on SynRemoteAllCall.
 * firstExecute updates the MonitorMethod row whose key is address:service:method, and
 * localexecuteVoid then sets the same status in memory: on the MonitorMethod entry when the target
 * is this node, and on the method metadata in this node's view of the target.
 */
package com.dranenex.rpc.monitor;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.meta.ClassMeta;
import com.dranenex.reflect.meta.MethodMeta;
import com.dranenex.rpc.cluster.ClusterManager;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.core.SynRemoteAllCall;
import com.dranenex.rpc.node.Node;
import com.dranenex.rpc.node.NodeInfo;

import java.util.List;

/**
 * 启用/禁用方法：先写数据库，再设置各节点内存
 */
class SetEnableMethodCall extends SynRemoteAllCall {
	private final String status;
	private final String opearService;
	private final String opearMethod;
	private final String opearAddr;

	SetEnableMethodCall(boolean enable, String opearService, String opearMethod, String opearAddr) {
		this.status = enable ? "启用" : "禁用";
		this.opearService = opearService;
		this.opearMethod = opearMethod;
		this.opearAddr = opearAddr;
	}

	/**
	 * Written by firstExecute and read by localexecuteVoid on the same instance, so the database
	 * step has to run first; while it is false, the memory update goes ahead.
	 */
	boolean error = false;

	@Override
	protected boolean firstExecute(int sendType, String activateKey, String serviceName, String methodName, Object... params) throws CustomException {
		error = !SetEnableNodeCall.updateStatus("MonitorMethod", status, opearAddr + ":" + opearService + ":" + opearMethod);
		return !error;
	}

	@Override
	protected void localexecuteVoid(int sendType, String activateKey, String serviceName, String methodName, Object... params) {
		if (error) {
			return;
		}
		NodeInfo nodeInfo = null;
		// Only the target node updates a MonitorMethod entry; other nodes look the target up among
		// known servers only, so a client address finds nothing and returns.
		if (opearAddr.equals(RPCParam.getClusterAddr())) {
			nodeInfo = Node.getNodeInfo();
			MonitorMethod monitorMethod = MonitorManager.getMonitorMethod(opearService, opearMethod);
			if (monitorMethod != null) {
				monitorMethod.setStatus(status);
			}
		} else {
			nodeInfo = ClusterManager.getServerInfos().get(opearAddr);
		}
		if (nodeInfo == null) {
			return;
		}
		ClassMeta classMeta = nodeInfo.getServiceInfoMap().get(opearService);
		List<MethodMeta> methodMetas = classMeta == null ? null : classMeta.getMethodMetas(opearMethod);
		if (methodMetas != null) {
			// Every overload with that method name gets the new status.
			for (MethodMeta methodMeta : methodMetas) {
				methodMeta.setStatus(status);
			}
		}
		Print.warn("【监控】节点:" + RPCParam.getClusterAddr() + "成功" + status + "节点" + opearAddr + "的方法" + opearService + ":" + opearMethod);
	}
}
