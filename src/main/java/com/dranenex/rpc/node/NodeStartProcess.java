package com.dranenex.rpc.node;

/**
 * 【集群】节点启动之前/之后进行的操作
 */
public class NodeStartProcess {

	/**
	 * 【预留】进行特殊操作
	 */
	public void before(){}
	
	/**
	 * 【预留】启动后 取得某些加载资源
	 */
	public void after(){}

}
