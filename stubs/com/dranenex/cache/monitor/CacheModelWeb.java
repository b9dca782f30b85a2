/*
 * 代替 dranenex 的 cache 库中的 CacheModelWeb（stubs/ 下的替代实现，仅包含本项目调用的成员）
 */
package com.dranenex.cache.monitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.exception.CustomException;

/**
 * 缓存模型：init装入全部数据，未命中时从getDB读取并放入缓存
 */
public abstract class CacheModelWeb<K, V> {

	private final String name;

	private final Map<K, V> cacheMap = new ConcurrentHashMap<K, V>();

	public CacheModelWeb(String name) {
		this.name = name;
	}

	/**
	 * 初始化缓存，子类装入数据后调用super.init
	 */
	protected void init(Map<K, V> dataMap) throws CustomException {
		cacheMap.clear();
		for (Map.Entry<K, V> e : dataMap.entrySet()) {
			if (e.getKey() != null && e.getValue() != null) {
				cacheMap.put(e.getKey(), e.getValue());
			}
		}
		Print.info("【缓存】" + name + "初始化完成，共" + cacheMap.size() + "条");
	}

	/**
	 * 缓存未命中时从数据库读取
	 */
	protected abstract V getDB(K key) throws CustomException;

	/**
	 * 取缓存，未命中时从数据库读取并放入缓存
	 */
	public V get(K key) throws CustomException {
		if (key == null) {
			return null;
		}
		V value = cacheMap.get(key);
		if (value == null) {
			value = getDB(key);
			if (value != null) {
				cacheMap.put(key, value);
			}
		}
		return value;
	}

	/**
	 * 删除缓存
	 */
	public void removeCache(K key) {
		if (key != null) {
			cacheMap.remove(key);
		}
	}
}
