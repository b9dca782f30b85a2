/*
 * 代替 dranenex 的 myqdp 库中的 ClassInstanceUtls（stubs/ 下的替代实现，仅包含本项目调用的成员）
 */
package com.dranenex.myqdp.classes.utils;

import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;

/**
 * 按类名创建实例
 */
public class ClassInstanceUtls {

	/**
	 * 用无参构造方法创建类的实例，类名为空时返回null
	 */
	public static Object newInstance(String className) throws CustomException {
		if (StringUtils.isNull(className)) {
			return null;
		}
		try {
			return Class.forName(className.trim(), true, Thread.currentThread().getContextClassLoader())
					.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new CustomException("", "类【" + className + "】实例化失败：" + e);
		}
	}
}
