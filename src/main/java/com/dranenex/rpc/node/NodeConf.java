package com.dranenex.rpc.node;

import com.dranenex.rpc.core.RPCParam;

/**
 * 【配置】节点配置
 */
public class NodeConf {

	static{
		// Runs once, when NodeConf is first initialized, before any constructor or setter here
		// writes to RPCParam.
		RPCParam.initParamManager();
	}
	
	public NodeConf() {
	}
	
	/**
	 * 构造函数
	 * @param name 名称
	 */
	public NodeConf(String name){
		// Delegates to the no-arg constructor so that both paths reach the same state before the
		// name is set.
		this();
		setName(name);
	}
	
	/**
	 * 设置findLocalMethod
	 * @param findLocalMethod 查找本地方法
	 */
	public void setFindLocalMethod(boolean findLocalMethod) {
		// Every setter writes global static state in RPCParam. All NodeConf instances therefore
		// share it, and the last write wins.
		RPCParam.findLocalMethod = findLocalMethod;
	}
	
	/**
	 * 设置名称
	 * @param name 名称
	 */
	public void setName(String name) {
		RPCParam.name = name;
	}
	
	/**
	 * 设置HOST地址
	 * @param host ip地址
	 */
	public void setHost(String host) {
		RPCParam.host = host;
	}
	
	/**
	 * 设置集群端口号
	 * @param clusterPort 端口号
	 */
	public void setClusterPort(int clusterPort) {
		RPCParam.clusterPort = clusterPort;
	}

	/**
	 * 设置调用端口号
	 * @param callPort 端口号
	 */
	public void setCallPort(int callPort) {
		RPCParam.callPort = callPort;
	}
	
	/**
	 * 设置一个目标的调用HOST地址
	 * @param toHost 调用目标HOST地址
	 */
	public void setToHost(String toHost) {
		RPCParam.callToHost = toHost;
	}
	
	/**
	 * 设置一个目标的调用端口号
	 * @param toPort 调用端口号
	 */
	public void setToPort(int toPort) {
		RPCParam.callToPort = toPort;
	}
	
	/**
	 * 同时设置一个目标的调用HOST地址和端口
	 * @param toHost 调用目标HOST地址
	 * @param toPort 调用端口号
	 */
	public void setTo(String toHost, int toPort) {
		// Sets host and port together, so they cannot be left out of step as with separate
		// setToHost and setToPort calls.
		RPCParam.callToHost = toHost;
		RPCParam.callToPort = toPort;
	}
	
	/**
	 * 设置是否为调用端模式
	 * @param clientMode 是否为调用端模式
	 */
	public void setClientMode(boolean clientMode) {
		if (clientMode) {
			RPCParam.clientMode = true;
		} else {
			RPCParam.clientMode = false;
		}
	}
	
	/**
	 * 设置监控采集数据入库周期
	 * @param monitor2DbTime 监控采集数据入库周期
	 */
	public void setMonitor2DbTime(int monitor2DbTime) {
		RPCParam.monitor2DbTime = monitor2DbTime;
	}
	
	/**
	 * 设置进行数据刷新的周期
	 * @param clusterUpdateTime 刷新的周期
	 */
	public void setClusterUpdateTime(int clusterUpdateTime) {
		RPCParam.clusterUpdateTime = clusterUpdateTime;
	}

	/**
	 * 设置调用客户端最小连接池
	 * @param minPoolSize 最低连接池
	 */
	public void setCallMinPoolSize(int minPoolSize) {
		RPCParam.callMinPoolSize = minPoolSize;
	}
    
	/**
	 * 设置调用客户端最大连接池
	 * @param maxPoolSize 最大连接池
	 */
	public void setCallMaxPoolSize(int maxPoolSize) {
		RPCParam.callMaxPoolSize = maxPoolSize;
	}
	
	/**
	 * 设置调用客户端连接池最大最小值
	 * @param minPoolSize 最低连接池
	 * @param maxPoolSize 最大连接池
	 */
	public void setCallPoolSize(int minPoolSize, int maxPoolSize) {
		// Both bounds are stored exactly as given, with no check between them.
		RPCParam.callMinPoolSize = minPoolSize;
		RPCParam.callMaxPoolSize = maxPoolSize;
	}

	
	//预警参数设置
	/**
	 * 设置CPU预警阀值
	 * @param cpuGate CPU预警阀值
	 */
	public void setCpuGate(int cpuGate) {
		// Warning thresholds are stored as given. Their units are set by whatever reads RPCParam.
		RPCParam.cpuGate = cpuGate;
	}

	/**
	 * 设置内存预警阀值
	 * @param freeMemoryGate 内存预警阀值
	 */
	public void setFreeMemoryGate(int freeMemoryGate) {
		RPCParam.freeMemoryGate = freeMemoryGate;
	}
	
	/**
	 * 设置网络流量预警阀值
	 * @param networkGate 网络流量预警阀值
	 */
	public void setNetworkGate(int networkGate) {
		RPCParam.networkGate = networkGate;
	}
	
	/**
	 * 设置硬盘读写预警阀值
	 * @param ioGate 硬盘读写预警阀值
	 */
	public void setIoGate(int ioGate) {
		RPCParam.ioGate = ioGate;
	}
	
	

}
