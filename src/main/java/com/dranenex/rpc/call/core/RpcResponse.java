/*
 * A call reply that extends Response with the id of the request it answers and a call time. One
 * constructor wraps a successful result, and the other wraps a status code with exception text.
 */
package com.dranenex.rpc.call.core;

import com.dranenex.rpc.call.client.Response;

import java.io.Serializable;

/**
 * Rpc调用的回复
 * */
public class RpcResponse extends Response implements Serializable{

	private static final long serialVersionUID = 5193077194826600467L;
	private final String requestId;
	// 调用时间
	private final long callTime;
	
	public RpcResponse(String requestId, Object result, long callTime){
		super(result);
		this.requestId = requestId;
		this.callTime = callTime;
	}
	
	public RpcResponse(String requestId, String status, String exception, long callTime){
		super(status, exception);
		this.requestId = requestId;
		this.callTime = callTime;
	}
	
	/**
	 * Returns this same object typed as its superclass, not a copy.
	 */
	public Response toResponse(){
		return this;
	}
	
	public long getCallTime() {
		return callTime;
	}

	public String getRequestId() {
		return requestId;
	}

}
