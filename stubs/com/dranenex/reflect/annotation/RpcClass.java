/* 代替 dranenex 的 reflect 库（stubs/ 下的替代实现，只含本项目调用的成员） */
package com.dranenex.reflect.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记发布为服务的类
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RpcClass {

	/**
	 * 服务名
	 */
	String value();

	/**
	 * 服务类型
	 */
	int serviceType() default 0;

	/**
	 * 服务描述
	 */
	String desc() default "";

	/**
	 * 是否可以通过http调用
	 */
	boolean http() default false;
}
