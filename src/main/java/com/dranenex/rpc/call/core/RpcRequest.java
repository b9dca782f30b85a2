/*
 * Carries one RPC call's parameters on top of the inherited Request. It adds the caller's MAC
 * address, a reachable caller address that starts as this node's address, and a flag telling the
 * server whether to send the result back. The class is Serializable, so these fields travel with
 * the request.
 */
package com.dranenex.rpc.call.core;

import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.rpc.call.client.Request;
import com.dranenex.rpc.node.Node;

import java.io.Serializable;

/**
 * Rpc调用的请求参数
 * */
public class RpcRequest extends Request implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * 客户端Mac地址
	 * */
	private String clientMac;
	/**
	 * 客户端地址，一般为ip:port，默认为本节点地址
	 * */
	private String clientAddr = Node.getAddress();
	/**
	 * 是否对客户端回复调用结果，默认为true
	 * */
	private boolean serverSendResult = true;
	
	public RpcRequest(Request r){
		super(r);
	}

	public RpcRequest(String requestId) {
		// A null or empty id, as StringUtils.isNull judges it, leaves the request id as the
		// superclass constructor set it.
		if(!StringUtils.isNull(requestId))
			setRequestId(requestId); 
	}

	/**
	 * 设置请求参数
	 * @param requestId 请求ID
	 * @param userKey 用户key
	 * @param serviceName 服务名
	 * @param methodName 方法名
	 * */
	public RpcRequest(String requestId, String userKey, String serviceName, String methodName) {
		super(userKey, serviceName, methodName);
		setRequestId(requestId);
	}

	/**
	 * 设置客户端相关的信息
	 * @param clientMac 客户端的mac地址
	 * @param clientAddr 客户端的可访问的地址，一般是ip:port格式
	 * */
	public void setClientInfo(String clientMac, String clientAddr){
		this.clientMac = clientMac;
		this.clientAddr = clientAddr;
	}

	public String getClientMac() {
		return clientMac;
	}

	public void setClientMac(String clientMac) {
		this.clientMac = clientMac;
	}

	public String getClientAddr() {
		return clientAddr;
	}

	public void setClientAddr(String clientAddr) {
		this.clientAddr = clientAddr;
	}

	/**
	 * 调用方法是否发送调用结果，默认情况下都发送调用结果
	 * */
	public boolean isServerSendResult() {
		return serverSendResult;
	}

	public void setServerSendResult(boolean serverSendResult) {
		this.serverSendResult = serverSendResult;
	}
	
}
