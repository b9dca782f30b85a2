/* 代替 dranenex 的 reflect 库（stubs/ 下的替代实现，只含本项目调用的成员） */
package com.dranenex.reflect.invocation;

import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.lang.reflect.Method;

/**
 * 接口代理的调用处理，由子类实现
 */
public abstract class ProxyHandler {

	/**
	 * 处理代理实例上接口方法的调用（Object的方法不经过这里）
	 */
	public abstract Object invoke(Object proxy, Method method, Object[] args) throws CustomException;
}
