/* 代替 dranenex 的 reflect 库（stubs/ 下的替代实现，只含本项目调用的成员） */
package com.dranenex.reflect.meta;

import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.annotation.RpcMethod;
import com.dranenex.reflect.enums.RpcMethodSystemType;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 服务方法元数据（随集群消息传递，只含普通数据；反射的Method在调用处按名称重新取得）
 */
public class MethodMeta {

	/**
	 * 基本类型按名称取类
	 */
	private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();

	static {
		for (Class<?> c : new Class<?>[] { boolean.class, byte.class, char.class, short.class, int.class, long.class, float.class, double.class }) {
			PRIMITIVES.put(c.getName(), c);
		}
	}

	/**
	 * 每个服务类共用的实例（非静态方法在其上调用）
	 */
	private static final ClassValue<Object> INSTANCES = new ClassValue<Object>() {
		@Override
		protected Object computeValue(Class<?> type) {
			try {
				Constructor<?> constructor = type.getDeclaredConstructor();
				constructor.setAccessible(true);
				return constructor.newInstance();
			} catch (Exception e) {
				throw new IllegalStateException("服务类【" + type.getName() + "】不能用无参构造函数实例化", e);
			}
		}
	};

	/**
	 * 类名
	 */
	private String clazzName;

	/**
	 * java方法名
	 */
	private String methodName;

	/**
	 * 参数类型名
	 */
	private List<String> paramTypes = new ArrayList<String>();

	/**
	 * 方法描述
	 */
	private String desc;

	/**
	 * 返回值类型名
	 */
	private String returnClazz;

	/**
	 * 状态：启用、禁用
	 */
	private String status = "启用";

	/**
	 * 方法主要占用的系统资源
	 */
	private RpcMethodSystemType rpcMethodSystemType = RpcMethodSystemType.Normal;

	/**
	 * 反射的方法（不传递）
	 */
	private transient Method method;

	public MethodMeta() {
	}

	MethodMeta(Method method) {
		method.setAccessible(true);
		this.method = method;
		this.clazzName = method.getDeclaringClass().getName();
		this.methodName = method.getName();
		for (Class<?> type : method.getParameterTypes()) {
			paramTypes.add(type.getName());
		}
		RpcMethod rpcMethod = method.getAnnotation(RpcMethod.class);
		this.desc = rpcMethod == null ? "" : rpcMethod.desc();
		this.rpcMethodSystemType = rpcMethod == null ? RpcMethodSystemType.Normal : rpcMethod.systemType();
		this.returnClazz = method.getReturnType().getName();
	}

	protected MethodMeta(MethodMeta meta) {
		this.clazzName = meta.clazzName;
		this.methodName = meta.methodName;
		this.paramTypes = meta.paramTypes;
		this.desc = meta.desc;
		this.returnClazz = meta.returnClazz;
		this.status = meta.status;
		this.rpcMethodSystemType = meta.rpcMethodSystemType;
		this.method = meta.method;
	}

	/**
	 * 取得反射的方法：没有时按类名、方法名、参数类型名通过当前线程的上下文类加载器取得
	 */
	public Method getMethod() throws CustomException {
		if (method == null) {
			try {
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				if (loader == null) {
					loader = MethodMeta.class.getClassLoader();
				}
				Class<?>[] types = new Class<?>[paramTypes.size()];
				for (int i = 0; i < types.length; i++) {
					String name = paramTypes.get(i);
					types[i] = PRIMITIVES.containsKey(name) ? PRIMITIVES.get(name) : Class.forName(name, false, loader);
				}
				Method m = Class.forName(clazzName, false, loader).getDeclaredMethod(methodName, types);
				m.setAccessible(true);
				method = m;
			} catch (Exception e) {
				throw new CustomException(e);
			}
		}
		return method;
	}

	/**
	 * 调用方法：静态方法直接调用，其他在服务类共用的实例上调用；
	 * 服务抛出的CustomException原样抛出，其他异常包装为CustomException
	 */
	public Object call(Object... values) throws CustomException {
		Method m = getMethod();
		try {
			Object instance = Modifier.isStatic(m.getModifiers()) ? null : INSTANCES.get(m.getDeclaringClass());
			return m.invoke(instance, values);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof CustomException) {
				throw (CustomException) cause;
			}
			throw new CustomException(cause);
		} catch (Exception e) {
			throw new CustomException(e);
		}
	}

	/**
	 * 参数个数
	 */
	public int getParamCount() {
		return paramTypes.size();
	}

	public String getDesc() {
		return desc;
	}

	public String getReturnClazz() {
		return returnClazz;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public RpcMethodSystemType getRpcMethodSystemType() {
		return rpcMethodSystemType;
	}
}
