/*
 * Reacts to a hot swap by reloading every service class into the local node info, then rejoining
 * the cluster. Client mode writes into Node's ClientInfo, server mode into its ServerInfo, so the
 * matching one must already be set on Node.
 */
package com.dranenex.rpc.node;

import com.dranenex.javaclassloader.HotsswapType;
import com.dranenex.javaclassloader.Hotswap;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.client.ClassUtils;
import com.dranenex.rpc.cluster.ClusterManager;
import com.dranenex.rpc.core.RPCParam;

/**
 * 【类热替换】
 */
public class RPCHotswap extends Hotswap{

	
	public RPCHotswap() {
		super(30);
	}
	
	@Override
	public void finsh(HotsswapType type){
		System.err.println("进入重新装载服务类......................."+Thread.currentThread().getContextClassLoader());
		try {
			//加载总类
			if (RPCParam.isClientMode()) {
				Node.getClientInfo().setServiceInfoMap(ClassUtils.load());
			} else {
				Node.getServerInfo().setServiceInfoMap(ClassUtils.load());
			}
			//重新加入集群
			ClusterManager.reJoinRemak = "服务重新部署";
			// Runs only if loading succeeded; a CustomException from either step is printed and
			// swallowed.
			ClusterManager.joinCluster();
		} catch (CustomException e) {
			e.printStackTrace();
		}
	}
}
