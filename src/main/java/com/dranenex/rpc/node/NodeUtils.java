/*
 * Gathers host, port and memory information for the local machine. getLocHost picks an address to
 * announce. getLocalFreePort and the isPortUsable overloads probe ports by binding ServerSocket
 * instances and closing them at once. The two getNodeUsable overloads search a list of MonitorNode
 * entries, either for a port clash or for an entry whose ports can both be bound on this machine.
 * The memory getters report sizes in whole megabytes.
 */
package com.dranenex.rpc.node;

import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.core.SystemCodeManager;
import com.dranenex.rpc.monitor.MonitorNode;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.sun.management.OperatingSystemMXBean;

/**
 * 节点的主机、端口、内存信息
 */
public final class NodeUtils {

	/**
	 * 本次运行中已分配过的端口
	 */
	private static final Set<Integer> givenPorts = new HashSet<>();

	/**
	 * Only static helpers; the private constructor blocks instances.
	 */
	private NodeUtils() {
	}

	/**
	 * 本机ip地址：优先取启用的非回环网卡的IPv4地址
	 */
	public static String getLocHost() throws CustomException {
		try {
			// Returns the first IPv4 address found, taking interfaces in enumeration order. Down,
			// loopback and virtual interfaces are skipped, and IPv6 addresses are passed over.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) {
					continue;
				}
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
			// Used when no interface qualifies, for example on a machine with only loopback. It
			// returns whatever the host name resolves to.
			return InetAddress.getLocalHost().getHostAddress();
		} catch (IOException e) {
			// Both SocketException and UnknownHostException are IOExceptions, so either one ends
			// up as the same cluster host error.
			throw SystemCodeManager.ClusterGetHostError;
		}
	}

	/**
	 * 获取本机一个空闲端口，同一次运行中不会重复返回同一端口
	 */
	public static synchronized int getLocalFreePort() {
		// Binding port 0 makes the operating system choose a free ephemeral port. The socket is
		// closed as soon as its number is read.
		while (true) {
			int port;
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			} catch (IOException e) {
				throw new IllegalStateException("没有可用的端口", e);
			}
			// Set.add returns false for a port already handed out in this run, so the loop asks
			// again. The synchronized method guards givenPorts, which is a plain HashSet.
			if (givenPorts.add(port)) {
				return port;
			}
		}
	}

	/**
	 * 端口在本机是否可用（未被占用）
	 */
	public static boolean isPortUsable(int port) {
		// Binds the port on all local addresses. Any bind failure, such as the port being in use
		// or needing privileges, returns false.
		try (ServerSocket socket = new ServerSocket(port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 端口在指定地址上是否可用（未被占用）
	 */
	public static boolean isPortUsable(String host, int port) {
		// Binds only on the given host, so a port taken on another interface can still count as
		// usable here.
		try (ServerSocket socket = new ServerSocket()) {
			socket.bind(new InetSocketAddress(host, port));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 在节点中查找集群端口或调用端口相同的节点，端口为-1时不比较该端口
	 * @return 找到的节点，没有时返回null
	 */
	public static MonitorNode getNodeUsable(List<MonitorNode> nodes, int clusterPort, int callPort) {
		// Checks entries in list order and returns the first clash. A port of 0 or below is never
		// compared. For example, clusterPort -1 with callPort 9301 matches only a node whose call
		// port is 9301.
		for (MonitorNode node : nodes) {
			if ((clusterPort > 0 && node.getPort() == clusterPort)
					|| (callPort > 0 && node.getCallPort() == callPort)) {
				return node;
			}
		}
		return null;
	}

	/**
	 * 在节点中查找端口都未被占用的节点（可以用来启动本节点）
	 * @return 找到的节点，没有时返回null
	 */
	public static MonitorNode getNodeUsable(List<MonitorNode> nodes) {
		// Returns the first entry in list order whose cluster port and call port can both be bound
		// locally.
		for (MonitorNode node : nodes) {
			if (isNodePortUsable(node)) {
				return node;
			}
		}
		return null;
	}

	/**
	 * 节点的集群端口和调用端口是否都未被占用
	 */
	public static boolean isNodePortUsable(MonitorNode node) {
		// The && short-circuits, so the call port is not probed when the cluster port is already
		// taken.
		return isPortUsable(node.getPort()) && isPortUsable(node.getCallPort());
	}

	/**
	 * 虚拟机当前占用的内存(MB)
	 */
	public static long getVmMemory() {
		// totalMemory is the heap currently reserved by the JVM, not the heap in use. Integer
		// division rounds down, so 536870912 bytes gives 512.
		return Runtime.getRuntime().totalMemory() / 1024 / 1024;
	}

	/**
	 * 操作系统的物理内存(MB)
	 */
	public static long getOsMemory() {
		OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		// Uses the com.sun.management extension of the platform bean to read the machine's total
		// physical memory.
		return os.getTotalMemorySize() / 1024 / 1024;
	}
}
