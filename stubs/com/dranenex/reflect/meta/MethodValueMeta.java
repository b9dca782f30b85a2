/* 代替 dranenex 的 reflect 库（stubs/ 下的替代实现，只含本项目调用的成员） */
package com.dranenex.reflect.meta;

/**
 * 与请求参数匹配的方法，带有按参数类型转换好的值
 */
public class MethodValueMeta extends MethodMeta {

	/**
	 * 转换后的参数值
	 */
	private Object[] values;

	public MethodValueMeta(MethodMeta meta, Object[] values) {
		super(meta);
		this.values = values;
	}

	public Object[] getValues() {
		return values;
	}
}
