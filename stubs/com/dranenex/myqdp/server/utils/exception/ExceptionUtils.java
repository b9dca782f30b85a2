/*
 * 代替 dranenex 的 myqdp 库中的 ExceptionUtils（stubs/ 下的替代实现，仅包含本项目调用的成员）
 */
package com.dranenex.myqdp.server.utils.exception;

/**
 * 异常转换
 */
public class ExceptionUtils {

	/**
	 * 数据库异常转为CustomException，消息取最底层（数据库）的异常消息
	 */
	public static CustomException dbExceptoin2CustomException(Exception e) {
		if (e instanceof CustomException) {
			return (CustomException) e;
		}
		Throwable root = e;
		while (root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}
		String message = root.getMessage() == null ? root.toString() : root.getMessage();
		CustomException ce = new CustomException("", message);
		ce.initCause(e);
		return ce;
	}
}
