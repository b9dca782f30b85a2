/*
 * 代替 dranenex 的 myqdp 库中的 GatewayUtils（stubs/ 下的替代实现，仅包含本项目调用的成员）
 */
package com.dranenex.myqdp.hardware;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 默认网关（Linux下读/proc/net/route）
 */
public class GatewayUtils {

	/**
	 * 取默认网关，优先取host所在网卡的默认路由；没有默认路由时返回null
	 */
	public static String getGateway(String host) {
		String iface = null;
		try {
			NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getByName(host));
			iface = ni == null ? null : ni.getName();
		} catch (Exception e) {
			// 找不到网卡时取任意默认路由
		}
		String gateway = null;
		try {
			for (String line : Files.readAllLines(Paths.get("/proc/net/route"), StandardCharsets.UTF_8)) {
				String[] cols = line.trim().split("\\s+");
				if (cols.length < 3 || !"00000000".equals(cols[1]) || "00000000".equals(cols[2])) {
					continue;
				}
				long hex = Long.parseLong(cols[2], 16);
				String ip = (hex & 0xFF) + "." + (hex >> 8 & 0xFF) + "." + (hex >> 16 & 0xFF) + "." + (hex >> 24 & 0xFF);
				if (cols[0].equals(iface)) {
					return ip;
				}
				gateway = gateway == null ? ip : gateway;
			}
		} catch (Exception e) {
			// 读不到路由表时返回null
		}
		return gateway;
	}
}
