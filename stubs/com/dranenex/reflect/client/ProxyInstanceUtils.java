/* 代替 dranenex 的 reflect 库（stubs/ 下的替代实现，只含本项目调用的成员） */
package com.dranenex.reflect.client;

import com.dranenex.reflect.invocation.ProxyHandler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 接口代理实例
 */
public class ProxyInstanceUtils {

	/**
	 * 生成接口的代理实例，接口方法交给handler处理，toString/equals/hashCode在本地处理
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getInstance(final Class<T> clazz, final ProxyHandler handler) {
		return (T) Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[] { clazz }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getDeclaringClass() == Object.class) {
					switch (method.getName()) {
					case "equals":
						return proxy == args[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					default:
						return clazz.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
					}
				}
				return handler.invoke(proxy, method, args);
			}
		});
	}
}
