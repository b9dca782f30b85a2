/*
 * 代替 dranenex 的 json 库中的 JsonUtil（stubs/ 下的替代实现，仅包含本项目调用的成员，交给gson处理）
 */
package com.dranenex.json.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * JSON工具
 */
public class JsonUtil {

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	/**
	 * 对象转为JSON字符串
	 */
	public static String objecte2JsonString(Object obj) {
		return GSON.toJson(obj);
	}
}
