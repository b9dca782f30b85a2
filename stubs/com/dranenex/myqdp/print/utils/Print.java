/*
 * 代替 dranenex 的 myqdp 库中的 Print（stubs/ 下的替代实现，仅包含本项目调用的成员）
 */
package com.dranenex.myqdp.print.utils;

import java.io.PrintStream;

import com.dranenex.myqdp.server.utils.StringUtils;

/**
 * 控制台输出，按级别过滤
 */
public class Print {

	private static final String[] LEVELS = { "info", "warn", "error" };

	/** 最低输出级别：0 info，1 warn，2 error */
	private static volatile int level = 0;

	/** 是否输出日志，关闭时只输出error */
	private static volatile boolean printLog = true;

	public static void info(String msg) {
		print(0, msg);
	}

	public static void warn(String msg) {
		print(1, msg);
	}

	public static void error(String msg) {
		print(2, msg);
	}

	/**
	 * 设置输出级别（info/warn/error），为空时输出全部
	 */
	public static void setPrintLevel(String printLevel) {
		int l = 0;
		for (int i = 0; i < LEVELS.length; i++) {
			if (printLevel != null && LEVELS[i].equalsIgnoreCase(printLevel.trim())) {
				l = i;
			}
		}
		level = l;
	}

	/**
	 * 设置是否输出日志
	 */
	public static void setPrintLog(boolean isPrintLog) {
		printLog = isPrintLog;
	}

	private static void print(int l, String msg) {
		if (l < level || (!printLog && l < 2)) {
			return;
		}
		PrintStream out = l == 0 ? System.out : System.err;
		out.println(StringUtils.getCurrentTime() + " [" + LEVELS[l].toUpperCase() + "] " + msg);
	}
}
