/*
 * 代替 dranenex 的 myqdp 库中的 CustomRunTimeException（stubs/ 下的替代实现）
 */
package com.dranenex.myqdp.server.utils.exception;

/**
 * 非检查异常，包装CustomException或其他异常
 */
public class CustomRunTimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CustomRunTimeException(Throwable e) {
		super(e.getMessage(), e);
	}
}
