/*
 * Holds one cluster node's host, cluster and call ports, name, hardware identifiers, gateway, HTTP
 * flag and the map of its loaded service classes. Instances are Serializable. initComputerInfo
 * reads the hardware values from the local machine and looks up the gateway from host, so host
 * must be set first. setServiceInfoMap refreshes the service map in place, so it stays the same
 * ConcurrentHashMap object for the node's whole life.
 */
package com.dranenex.rpc.node;

import com.dranenex.myqdp.hardware.GatewayUtils;
import com.dranenex.myqdp.hardware.HardWareUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.meta.ClassMeta;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 【集群节点基本架构信息】
 */
public class NodeInfo implements Serializable{

	/**
	 * Generated serialVersionUID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * host地址
	 */
	private String host;

	/**
	 * 集群端口
	 */
	private int clusterPort;

	/**
	 * 调用端口
	 */
	private int callPort;

	/**
	 * 名称
	 */
	private String name;
	
	/**
	 * mac地址
	 */
	private String mac;
	
	/**
	 * cpuId
	 */
	private String cpuId;
	
	/**
	 * 主板
	 */
	private String motherboard;
	
	/**
	 * 网关
	 */
	private String defaultGateway;
	
	/**
	 * http启动标示
	 */
	private boolean isHttpStart;
	
	/**
	 * 该节点下已加载到缓存的服务
	 */
	private Map<String, ClassMeta> serviceInfoMap = new ConcurrentHashMap<String, ClassMeta>();
	
	
	/**
	 * Leaves every field at its default except serviceInfoMap, which starts empty.
	 */
	public NodeInfo() {
	}

	public NodeInfo(String host, int clusterPort) {
		this();
		this.setHost(host);
		this.clusterPort = clusterPort;
	}
	
	public String getDefaultGateway() {
		return defaultGateway;
	}

	public void setDefaultGateway(String defaultGateway) {
		this.defaultGateway = defaultGateway;
	}

	public NodeInfo(String host, int clusterPort, int callPort,String name) {
		this(host, clusterPort);
		this.callPort = callPort;
		this.name = name;
	}
	/**
	 * Does not chain to the other constructors; defaultGateway and the HTTP flag keep their
	 * defaults, and serviceInfoMap still starts empty.
	 */
	public NodeInfo(String host, int clusterPort, int callPort, String name,String cpuId,String mac, String motherboard) {
		this.name = name;
		this.setHost(host);
		this.clusterPort = clusterPort;
		this.callPort = callPort;
		this.cpuId = cpuId;
		this.mac = mac;
		this.motherboard = motherboard;
	}

	/**
	 * 加载硬件信息（MAC地址、CPU、主板、网关）
	 * @throws CustomException 异常信息
	 */
	public void initComputerInfo() throws CustomException{
		this.mac = HardWareUtils.getMac();
		this.cpuId = HardWareUtils.getCPU();
		this.motherboard = HardWareUtils.getMotherboard();
		// Depends on host already being set, since the gateway is looked up for that host.
		this.defaultGateway = GatewayUtils.getGateway(host);
	}

	/**
	 * 【集群】覆盖和加载热部署目录中的class文件
	 * @param serviceInfoMap 实现类映射
	 * @throws CustomException 异常信息
	 */
	public void setServiceInfoMap(Map<String, ClassMeta> serviceInfoMap) throws CustomException {
		// 覆盖和加载类，由于参数中的serviceInfoMap是全部加载部署的类，所以需移除this.serviceInfoMap中已不存在的类，再进行全部添加
		this.serviceInfoMap.keySet().retainAll(serviceInfoMap.keySet());
		
		//进行热部署目录中的class文件覆盖和加载
		this.serviceInfoMap.putAll(serviceInfoMap);
		
		// Example: keys {A,B} before and {B,C} passed in; retainAll drops A, putAll replaces B and
		// adds C, leaving 2 entries, and holders of getServiceInfoMap see the change because the
		// map object is kept.
		System.err.println("重新加载this.serviceInfoMap之后："+this.serviceInfoMap.size());
	}
	
	/**
	 * 获取调用地址
	 * 
	 * @return 当前节点服务调用地址
	 */
	public String getCallAddr() {
		// Host and call port joined with a colon, for example host "h" and call port 8081 give
		// "h:8081".
		return getHost() + ":" + callPort;
	}
	
	/**
	 * 获取节点地址
	 * 
	 * @return 当前节点服务地址
	 */
	public String getAddress() {
		// Uses the cluster port, not the call port; ServerInfo equality and hashing are built on
		// this string.
		return host + ":" + clusterPort;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getClusterPort() {
		return clusterPort;
	}

	public void setClusterPort(int clusterPort) {
		this.clusterPort = clusterPort;
	}

	/**
	 * Returns the live map, so callers' changes affect this node.
	 */
	public Map<String, ClassMeta> getServiceInfoMap() {
		return serviceInfoMap;
	}

	public int getCallPort() {
		return callPort;
	}
	public void setCallPort(int callPort) {
		this.callPort = callPort;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getCpuId() {
		return cpuId;
	}

	public void setCpuId(String cpuId) {
		this.cpuId = cpuId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMotherboard() {
		return motherboard;
	}

	public void setMotherboard(String motherboard) {
		this.motherboard = motherboard;
	}

	public boolean isHttpStart() {
		return isHttpStart;
	}

	public void setHttpStart(boolean isHttpStart) {
		this.isHttpStart = isHttpStart;
	}

}
