/*
 * Server-side node description that adds load figures, a status text and a calling count to
 * NodeInfo. updateRunInfo samples CPU usage and JVM free memory and passes them on to
 * MonitorManager as strings. The copy constructor clones identity and load, and the service map
 * only on request. Two instances are equal, and hash alike, when host and cluster port match.
 */
package com.dranenex.rpc.node;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.rpc.monitor.MonitorManager;
import com.dranenex.rpc.utils.SystemUtils;

import java.io.Serializable;

/**
 * 【集群节点信息】远程服务器端信息
 */
public class ServerInfo extends NodeInfo implements Serializable {

	/**
	 * Generated serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	private int cpu = 0;
	private long freeMemory = 0l;
	// 网络流量
	private long netFlow = 0l;
	// 硬盘IO
	private final int io = 0;

	private String status ="启用";


	/**
	 * 作为远程节点被其他节点调用的数量
	 */
	private int callingCount = 0;

	public ServerInfo() {
	}

	/**
	 * Copies host, ports, name, hardware ids and load; gateway, HTTP flag, status and calling
	 * count keep their defaults. With hasServiceInfoMap false the new node's map stays empty.
	 */
	public ServerInfo(ServerInfo nodeInfo,boolean hasServiceInfoMap) {
		super(nodeInfo.getHost(), nodeInfo.getClusterPort(), nodeInfo.getCallPort(),nodeInfo.getName(),nodeInfo.getCpuId(),nodeInfo.getMac(),nodeInfo.getMotherboard());
		setLoadInfo(nodeInfo.getCpu(), nodeInfo.getFreeMemory(), nodeInfo.getNetFlow(), nodeInfo.getIo());
		if(hasServiceInfoMap){
			// Entries are copied into this node's own map, so later changes to the source map do
			// not show here.
			this.getServiceInfoMap().putAll(nodeInfo.getServiceInfoMap());
		}
	}

	/**
	 * 设置负载信息
	 * 
	 * @param cpu			<code>CPU</code>占用率, 整型（%）
	 * @param freeMemory	剩余内存, 长整型（MB）
	 * @param netFlow       网络流量,长整型
	 * @param io 未使用
	 */
	public void setLoadInfo(int cpu, long freeMemory, long netFlow, int io) {
		// The io argument is not stored.
		this.cpu = cpu;
		this.freeMemory = freeMemory;
		this.netFlow = netFlow;
	}
	

	/**
	 * 更新负载信息
	 */
	public void updateRunInfo() {
		//获取电脑状态信息
		cpu = collectCpuInfo();
		freeMemory = collectMemory();
		
		// Network flow and IO are always reported as "0"; netFlow keeps its last set value.
		MonitorManager.setLocalMonitorNode(Integer.toString(cpu),Long.toString(freeMemory),Integer.toString(0),"0");
	}

	private int collectCpuInfo() {
		return SystemUtils.getCpuUsage();
	}
	
	/**
	 * 获取JVM可用内存(MB)
	 */
	private long collectMemory() {
		Runtime runTime = Runtime.getRuntime();
		// Free JVM memory in MB with integer division: max 1024 MB, total 256 MB, free 56 MB give
		// 1024 - 256 + 56 = 824.
		freeMemory = (runTime.maxMemory() - runTime.totalMemory() + runTime.freeMemory())/1024/1024;
		return freeMemory;
	}

	/**
	 * Standalone printout of the same free-memory formula plus raw total, max and free memory in
	 * MB.
	 */
	public static void main(String[] args) {
		Runtime runTime = Runtime.getRuntime();
		System.err.println("Runtime.getRuntime()="+(runTime.maxMemory() - runTime.totalMemory() + runTime.freeMemory())/1024/1024);
		System.err.println("Runtime.getRuntime()="+Runtime.getRuntime().totalMemory()/1024/1024);
		System.err.println("Runtime.getRuntime()="+Runtime.getRuntime().maxMemory()/1024/1024);
		System.err.println("==="+Runtime.getRuntime().freeMemory()/1024/1024);
	}

	public void printlnInfo() {
		Print.error("【调用】" + getAddress() + "当前负载情况 [cpu:" + this.cpu + " freeMemory:" + this.freeMemory + " netFlow:"
				+ this.netFlow + "]");
	}

	public int getCpu() {
		return cpu;
	}

	public void setCpu(int cpu) {
		this.cpu = cpu;
	}

	public long getFreeMemory() {
		return freeMemory;
	}

	public void setFreeMemory(long freeMemory) {
		this.freeMemory = freeMemory;
	}

	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj != null) {
			if (obj == this) {
				return true;
			} else {
				if (obj instanceof ServerInfo) {
					ServerInfo node = (ServerInfo) obj;
					// Call port, load and status take no part, so two nodes on the same host and
					// cluster port compare equal.
					if (node.getAddress().equals(this.getAddress())) {
						return true;
					}
				}
			}
		}
		return false;

	}

	@Override
	public int hashCode() {
		// Matches equals by hashing the same host:clusterPort string.
		return this.getAddress().hashCode();
	}

	public long getNetFlow() {
		return netFlow;
	}

	public void setNetFlow(long netFlow) {
		this.netFlow = netFlow;
	}

	public int getCallingCount() {
		return callingCount;
	}

	public void setCallingCount(int callingCount) {
		this.callingCount = callingCount;
	}

	public int getIo() {
		return io;
	}

}
