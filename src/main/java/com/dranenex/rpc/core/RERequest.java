/*
 * Pairs a client Request with the time of its last failed send and the number of failures;
 * SynRemoteAllCall stamps both on failure and uses them to decide when to resend and when to stop.
 * Both start at zero.
 */
package com.dranenex.rpc.core;

import com.dranenex.rpc.call.client.Request;

/**
 * 重发请求信息
 *
 */
public class RERequest {
	private Request request;
	
	private long reSendTime = 0;
	
	private long reSendCount = 0;
	
	public RERequest(Request request) {
		this.request = request;
	}

	public Request getRequest() {
		return request;
	}

	public void setRequest(Request request) {
		this.request = request;
	}

	public long getReSendTime() {
		return reSendTime;
	}

	public void setReSendTime(long reSendTime) {
		this.reSendTime = reSendTime;
	}

	public void setReSendCount(long reSendCount) {
		this.reSendCount = reSendCount;
	}

	public long getReSendCount() {
		return reSendCount;
	}
	
	public void addReSendCount() {
		this.reSendCount ++;
	}
	
	public String getRequestInfo(){
		return request.getRequestInfo();
	}
	

}
