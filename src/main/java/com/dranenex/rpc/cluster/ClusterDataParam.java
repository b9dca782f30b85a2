package com.dranenex.rpc.cluster;

/**
 * 数据同步参数
 */
public class ClusterDataParam {
	/**
	 * 重新装载服务类
	 */
	public static final String reLoadService = "重新装载服务类";
	/**
	 * 节点启动
	 */
	public static final String startJoin = "节点启动";
	/**
	 * 网络原因
	 */
	public static final String netWorkJoin = "网络原因";
}
