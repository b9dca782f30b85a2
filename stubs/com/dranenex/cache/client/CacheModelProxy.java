/*
 * 代替 dranenex 的 cache 库中的 CacheModelProxy（stubs/ 下的替代实现，仅包含本项目调用的成员）
 */
package com.dranenex.cache.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.dranenex.cache.monitor.CacheModelWeb;
import com.dranenex.myqdp.server.utils.exception.CustomException;

/**
 * 缓存模型的取得，每个缓存类一个实例
 */
public class CacheModelProxy {

	private static final Map<Class<?>, CacheModelWeb<?, ?>> models = new ConcurrentHashMap<Class<?>, CacheModelWeb<?, ?>>();

	/**
	 * 取缓存类的实例，没有时创建（未初始化的缓存按需从数据库读取）
	 */
	public static <T extends CacheModelWeb<?, ?>> T getCacheModel(Class<T> clazz) throws CustomException {
		CacheModelWeb<?, ?> model = models.get(clazz);
		if (model == null) {
			synchronized (models) {
				model = models.get(clazz);
				if (model == null) {
					try {
						model = clazz.getDeclaredConstructor().newInstance();
					} catch (Exception e) {
						throw new CustomException(e);
					}
					models.put(clazz, model);
				}
			}
		}
		return clazz.cast(model);
	}
}
