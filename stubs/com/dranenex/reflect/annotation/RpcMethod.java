/* 代替 dranenex 的 reflect 库（stubs/ 下的替代实现，只含本项目调用的成员） */
package com.dranenex.reflect.annotation;

import com.dranenex.reflect.enums.RpcMethodSystemType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 服务方法的发布设置
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RpcMethod {

	/**
	 * 发布的方法名，为空时用java方法名
	 */
	String value() default "";

	/**
	 * 方法描述
	 */
	String desc() default "";

	/**
	 * 是否发布，false时不作为服务方法
	 */
	boolean load() default true;

	/**
	 * 方法主要占用的系统资源，负载均衡按此选择节点
	 */
	RpcMethodSystemType systemType() default RpcMethodSystemType.Normal;
}
