/*
 * 代替 dranenex 的 myqdp 库中的 CustomException（stubs/ 下的替代实现，仅包含本项目调用的成员）
 */
package com.dranenex.myqdp.server.utils.exception;

/**
 * 业务异常，key为错误编码
 */
public class CustomException extends Exception {

	private static final long serialVersionUID = 1L;

	private String key;

	private String detail;

	public CustomException(String key, String message) {
		super(message == null ? "" : message);
		this.key = key;
	}

	public CustomException(String key, String message, String detail) {
		this(key, message);
		this.detail = detail;
	}

	public CustomException(Throwable e) {
		super(e.getMessage() == null ? e.toString() : e.getMessage(), e);
		this.key = e instanceof CustomException ? ((CustomException) e).getKey() : "";
	}

	public String getKey() {
		return key;
	}

}
