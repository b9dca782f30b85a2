/*
 * Serializable result of a call: the success constructor sets the status to
 * SystemCodeManager.OperSuccess with the value, and the failure constructor keeps the given status
 * code and error text and leaves result null.
 */
package com.dranenex.rpc.call.client;

import com.dranenex.rpc.core.SystemCodeManager;

import java.io.Serializable;

/**
 * 调用结果：状态码、返回值、错误信息
 * */
public class Response implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * 状态码，10000为成功
	 * */
	private String status;
	private Object result;
	private String error;

	/**
	 * 调用成功的结果
	 * */
	public Response(Object result){
		this.status = SystemCodeManager.OperSuccess;
		this.result = result;
	}

	/**
	 * 调用失败的结果
	 * */
	public Response(String status, String error){
		this.status = status;
		this.error = error;
	}

	public String getStatus() {
		return status;
	}

	public Object getResult() {
		return result;
	}

	public String getError() {
		return error;
	}
}
