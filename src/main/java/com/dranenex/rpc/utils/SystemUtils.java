/*
 * Reports system CPU usage as a whole percentage from the platform OperatingSystemMXBean.
 */
package com.dranenex.rpc.utils;

import java.lang.management.ManagementFactory;

import com.sun.management.OperatingSystemMXBean;

/**
 * 系统运行信息
 */
public class SystemUtils {

	private SystemUtils() {
	}

	/**
	 * 系统cpu使用率(0-100)，距上次获取以来的平均值
	 */
	public static int getCpuUsage() {
		OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		// getCpuLoad returns a value from 0.0 to 1.0, or a negative value when no reading is
		// available.
		double load = os.getCpuLoad();
		if (load < 0) {
			// 暂时无法获取
			return 0;
		}
		// The value is rounded to the nearest percent; for example, 0.237 becomes 24.
		return (int) Math.round(load * 100);
	}
}
