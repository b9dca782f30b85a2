/* 代替 dranenex 的 reflect 库（stubs/ 下的替代实现，只含本项目调用的成员） */
package com.dranenex.reflect.meta;

import com.dranenex.reflect.annotation.RpcClass;
import com.dranenex.reflect.annotation.RpcMethod;
import com.dranenex.reflect.enums.RpcClassType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 服务类元数据（随集群消息传递，只含普通数据）
 */
public class ClassMeta {

	/**
	 * 类名
	 */
	private String clazzName;

	/**
	 * 服务描述
	 */
	private String desc;

	/**
	 * 是否可以通过http调用
	 */
	private boolean http;

	/**
	 * 状态：启用、禁用
	 */
	private String status = "启用";

	/**
	 * 实例方式
	 */
	private RpcClassType rpcClassType = RpcClassType.Singleton;

	/**
	 * 发布的方法，按方法名分组（同名重载在一起）
	 */
	private Map<String, List<MethodMeta>> methodMetaMap = new LinkedHashMap<String, List<MethodMeta>>();

	public ClassMeta() {
	}

	/**
	 * 由带@RpcClass的类生成：类中声明的方法（任意访问级别），除去@RpcMethod(load = false)的
	 */
	public ClassMeta(Class<?> clazz) {
		RpcClass rpcClass = clazz.getAnnotation(RpcClass.class);
		this.clazzName = clazz.getName();
		this.desc = rpcClass.desc();
		this.http = rpcClass.http();
		for (Method method : clazz.getDeclaredMethods()) {
			if (method.isSynthetic() || method.isBridge()) {
				continue;
			}
			RpcMethod rpcMethod = method.getAnnotation(RpcMethod.class);
			if (rpcMethod != null && !rpcMethod.load()) {
				continue;
			}
			String name = rpcMethod == null || rpcMethod.value().isEmpty() ? method.getName() : rpcMethod.value();
			List<MethodMeta> list = methodMetaMap.get(name);
			if (list == null) {
				list = new ArrayList<MethodMeta>();
				methodMetaMap.put(name, list);
			}
			list.add(new MethodMeta(method));
		}
	}

	/**
	 * 按方法名取方法（含重载），没有时为null
	 */
	public List<MethodMeta> getMethodMetas(String name) {
		return methodMetaMap.get(name);
	}

	public Map<String, List<MethodMeta>> getMethodMetaMap() {
		return methodMetaMap;
	}

	public String getClazzName() {
		return clazzName;
	}

	public String getDesc() {
		return desc;
	}

	public boolean isHttp() {
		return http;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public RpcClassType getRpcClassType() {
		return rpcClassType;
	}
}
