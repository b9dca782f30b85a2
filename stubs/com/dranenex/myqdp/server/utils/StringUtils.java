/*
 * 代替 dranenex 的 myqdp 库中的 StringUtils（stubs/ 下的替代实现，仅包含本项目调用的成员）
 */
package com.dranenex.myqdp.server.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 字符串工具
 */
public class StringUtils {

	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** 字符串为null或空白 */
	public static boolean isNull(String str) {
		return str == null || str.trim().isEmpty();
	}

	/** 集合为null或无元素 */
	public static boolean isNull(Collection<?> list) {
		return list == null || list.isEmpty();
	}

	/** 字符数组为null或长度为0 */
	public static boolean isNull(char[] chars) {
		return chars == null || chars.length == 0;
	}

	/** 对象为null */
	public static boolean isNull(Object obj) {
		return obj == null;
	}

	/** 字符串为null、空白或"null" */
	public static boolean isStrNull(String str) {
		return isNull(str) || "null".equalsIgnoreCase(str.trim());
	}

	/** 转为int，不能转换时返回默认值 */
	public static int toInt(String str, int defaultValue) {
		if (isNull(str)) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** 为"true"或"1"时为true，否则为false */
	public static boolean isTrue(String str) {
		return str != null && ("true".equalsIgnoreCase(str.trim()) || "1".equals(str.trim()));
	}

	/** 为"false"或"0"时为false，否则（包括为空）为true */
	public static boolean isFalse(String str) {
		return str == null || !("false".equalsIgnoreCase(str.trim()) || "0".equals(str.trim()));
	}

	/** 当前时间，格式yyyy-MM-dd HH:mm:ss */
	public static String getCurrentTime() {
		return LocalDateTime.now().format(TIME_FORMAT);
	}

	/** 拼成 where column in ('a','b') */
	public static String List2String(Collection<?> list, String column) {
		return " where " + column + " in (" + join(list) + ")";
	}

	/** 拼成 where column not in ('a','b') */
	public static String set2StringNotIn(Set<?> set, String column) {
		return " where " + column + " not in (" + join(set) + ")";
	}

	/** 拼成 order by k1 v1,k2 v2，为空时返回空串 */
	public static String map2OrderBy(LinkedHashMap<String, String> orderMap) {
		if (orderMap == null || orderMap.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : orderMap.entrySet()) {
			sb.append(sb.length() == 0 ? " order by " : ",").append(e.getKey());
			if (!isNull(e.getValue())) {
				sb.append(' ').append(e.getValue().trim());
			}
		}
		return sb.toString();
	}

	private static String join(Collection<?> values) {
		StringBuilder sb = new StringBuilder();
		for (Object v : values) {
			sb.append(sb.length() == 0 ? "'" : ",'").append(String.valueOf(v).replace("'", "''")).append('\'');
		}
		return sb.toString();
	}
}
