/*
 * 代替 dranenex 的 cache 库中的 CacheModelWebProxy（stubs/ 下的替代实现，仅包含本项目调用的成员）
 */
package com.dranenex.cache.monitor;

import java.util.HashMap;

import com.dranenex.cache.client.CacheModelProxy;
import com.dranenex.myqdp.server.utils.exception.CustomException;

/**
 * 缓存模型的初始化
 */
public class CacheModelWebProxy {

	/**
	 * 创建并初始化各缓存类（装入全部数据）
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void initCacheModel(Class<?>... classes) throws CustomException {
		for (Class<?> clazz : classes) {
			CacheModelWeb model = CacheModelProxy.getCacheModel((Class<CacheModelWeb>) clazz);
			model.init(new HashMap());
		}
	}
}
