/*
 * 代替 dranenex 的 myqdp 库中的 HardWareUtils（stubs/ 下的替代实现，仅包含本项目调用的成员）
 */
package com.dranenex.myqdp.hardware;

import java.io.IOException;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/**
 * 读取本机硬件信息（Linux下读/proc、/sys，读不到时返回unknown）
 */
public class HardWareUtils {

	private static final String UNKNOWN = "unknown";

	/**
	 * 第一个启用的非回环网卡的MAC地址，如 02-FC-00-00-00-01
	 */
	public static String getMac() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.isLoopback() || !ni.isUp() ? null : ni.getHardwareAddress();
				if (mac == null || mac.length == 0) {
					continue;
				}
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					sb.append(sb.length() == 0 ? "" : "-").append(String.format("%02X", b));
				}
				return sb.toString();
			}
		} catch (IOException e) {
			// 读不到时返回unknown
		}
		return UNKNOWN;
	}

	/**
	 * CPU型号（/proc/cpuinfo的第一个处理器）
	 */
	public static String getCPU() {
		StringBuilder sb = new StringBuilder();
		for (String line : readLines("/proc/cpuinfo")) {
			if (line.trim().isEmpty() && sb.length() > 0) {
				break;
			}
			String[] kv = line.split(":", 2);
			String key = kv[0].trim();
			if (kv.length == 2 && (key.equals("vendor_id") || key.equals("model name") || key.equals("CPU implementer")
					|| key.equals("CPU part") || key.equals("Serial"))) {
				sb.append(sb.length() == 0 ? "" : " ").append(kv[1].trim());
			}
		}
		return sb.length() == 0 ? System.getProperty("os.arch", UNKNOWN) : sb.toString();
	}

	/**
	 * 主板信息（/sys/class/dmi/id 下的厂商、型号、序列号）
	 */
	public static String getMotherboard() {
		StringBuilder sb = new StringBuilder();
		for (String name : new String[] { "board_vendor", "board_name", "board_serial" }) {
			List<String> lines = readLines("/sys/class/dmi/id/" + name);
			if (!lines.isEmpty() && !lines.get(0).trim().isEmpty()) {
				sb.append(sb.length() == 0 ? "" : " ").append(lines.get(0).trim());
			}
		}
		return sb.length() == 0 ? UNKNOWN : sb.toString();
	}

	/**
	 * 操作系统名称和版本
	 */
	public static String getOSName() {
		return System.getProperty("os.name") + " " + System.getProperty("os.version");
	}

	private static List<String> readLines(String path) {
		try {
			return Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return Collections.emptyList();
		}
	}
}
