/*
 * In-memory record of one cluster message exchange, matching a row of t_monitor_cluster_log. The
 * constructor works out which side is sender and which is receiver from the request id suffix,
 * fills each side's address, MAC and CPU id, and stamps the start time. Errors, end flag, remark
 * and final duration are set later through the setters.
 */
package com.dranenex.rpc.monitor;

import com.dranenex.rpc.node.Node;
import com.dranenex.rpc.node.NodeInfo;

/**
 * 集群加入日志，对应 t_monitor_cluster_log 的一行
 */
public class MonitorClusterLog {
	private String requestId;
	private String type;
	private String senderAddr;
	private String senderMac;
	private String senderCpu;
	private String receiverAddr;
	private String receiverMac;
	private String receiverCpu;
	private String errors;
	/** 创建时为开始时间，结束时为耗时（毫秒） */
	private long totalTime;
	/** 1：已结束 */
	private int end = 0;
	private String remark;

	/**
	 * @param requestId 消息Id加[序号]，[1]为本节点发出，其余为本节点收到
	 * @param type 日志类型
	 * @param nodeInfo 对方节点
	 */
	public MonitorClusterLog(String requestId, String type, NodeInfo nodeInfo) {
		this.requestId = requestId;
		this.type = type;
		this.totalTime = System.currentTimeMillis();
		// e.g. abc[1] makes this node the sender and nodeInfo the receiver; abc[2] swaps the two.
		boolean isSend = requestId.endsWith("[1]");
		NodeInfo sender = isSend ? Node.getNodeInfo() : nodeInfo;
		NodeInfo receiver = isSend ? nodeInfo : Node.getNodeInfo();
		// A null side leaves its three fields null instead of failing.
		if (sender != null) {
			this.senderAddr = sender.getAddress();
			this.senderMac = sender.getMac();
			this.senderCpu = sender.getCpuId();
		}
		if (receiver != null) {
			this.receiverAddr = receiver.getAddress();
			this.receiverMac = receiver.getMac();
			this.receiverCpu = receiver.getCpuId();
		}
	}

	public String getRequestId() {
		return requestId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSenderAddr() {
		return senderAddr;
	}

	public String getSenderMac() {
		return senderMac;
	}

	public String getSenderCpu() {
		return senderCpu;
	}

	public String getReceiverAddr() {
		return receiverAddr;
	}

	public String getReceiverMac() {
		return receiverMac;
	}

	public String getReceiverCpu() {
		return receiverCpu;
	}

	public String getErrors() {
		return errors;
	}

	public void setErrors(String errors) {
		this.errors = errors;
	}

	public long getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
