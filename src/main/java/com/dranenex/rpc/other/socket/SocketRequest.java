/*
 * Holds one socket request: a service id byte, a declared length, a request id and the raw body
 * bytes.
 */
package com.dranenex.rpc.other.socket;

/**
 * socket请求：业务id、长度（含4字节的头）和数据
 */
public class SocketRequest {
	/**
	 * A single signed byte, so ids range from -128 to 127.
	 */
	private byte serviceId;
	/**
	 * A signed short, so the largest length it can hold is 32767.
	 */
	private short length;
	private String requestId;
	private byte[] body;

	public SocketRequest() {
	}

	public SocketRequest(byte serviceId, short length, String requestId, byte[] body) {
		this.serviceId = serviceId;
		this.length = length;
		this.requestId = requestId;
		this.body = body;
	}

	public byte getServiceId() {
		return serviceId;
	}

	public void setServiceId(byte serviceId) {
		this.serviceId = serviceId;
	}

	public short getLength() {
		return length;
	}

	public void setLength(short length) {
		this.length = length;
	}

	/**
	 * 数据内容（字符串）
	 */
	public String getData() {
		// Decodes the body with the platform default charset. A null body throws
		// NullPointerException.
		return new String(body);
	}
}
