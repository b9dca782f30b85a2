/*
 * Tracks the other nodes of the cluster in two maps keyed by host:clusterPort, one for servers and
 * one for clients, and never stores the local address. start launches the cluster server and
 * client and, when clustering is on, sends join messages and schedules a periodic load update and
 * a network check on one daemon thread, which also runs async join sends, so these tasks run one
 * after another. addNode, setServerInfos, setClientInfos and updateNodeLoadInfo grow or refresh
 * the maps, and disconnect removes a node and closes its channels. Every outgoing message goes
 * through the synchronized send, one at a time.
 */
package com.dranenex.rpc.cluster;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.annotation.RpcClass;
import com.dranenex.reflect.annotation.RpcMethod;
import com.dranenex.rpc.auth.RPCDBManager;
import com.dranenex.rpc.call.CallManager;
import com.dranenex.rpc.cluster.process.ClusterTransType;
import com.dranenex.rpc.cluster.util.ClusterMessage;
import com.dranenex.rpc.cluster.util.ClusterMessageType;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.monitor.ClusterLogManager;
import com.dranenex.rpc.monitor.MonitorClusterLog;
import com.dranenex.rpc.monitor.MonitorManager;
import com.dranenex.rpc.monitor.MonitorNode;
import com.dranenex.rpc.network.NetWorkManager;
import com.dranenex.rpc.node.ClientInfo;
import com.dranenex.rpc.node.Node;
import com.dranenex.rpc.node.NodeInfo;
import com.dranenex.rpc.node.ServerInfo;

import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 【集群】集群管理：节点加入、更新、断开
 */
@RpcClass(value = "clusterManager", serviceType = 1, desc = "集群管理模块")
public final class ClusterManager {
	/**
	 * 本次加入集群的备注
	 */
	public static String reJoinRemak = ClusterDataParam.startJoin;
	/**
	 * 集群中的服务端节点（host:clusterPort，不含本节点）
	 */
	private static final Map<String, ServerInfo> serverInfos = new ConcurrentHashMap<>();
	/**
	 * 集群中的客户端节点（host:clusterPort，不含本节点）
	 */
	private static final Map<String, ClientInfo> clientInfos = new ConcurrentHashMap<>();
	/**
	 * 本轮加入已通知的客户端
	 */
	private static final Set<String> joinClients = ConcurrentHashMap.newKeySet();
	/**
	 * 定时更新、网络检测及异步发送（不占用netty线程）
	 */
	private static final ScheduledExecutorService executor = Executors
			.newSingleThreadScheduledExecutor(new DefaultThreadFactory("ClusterManager", true));

	private ClusterManager() {
	}

	/**
	 * 启动集群服务端和客户端，加入集群并开启定时更新和网络检测
	 */
	@RpcMethod(load = false)
	public static void start() throws CustomException {
		// Server and client start even with clustering off; only join and the scheduled tasks
		// depend on isStartCluster.
		ClusterServerImpl.start();
		ClusterClientImpl.start();
		if (!RPCParam.isStartCluster()) {
			return;
		}
		join();
		// Initial delay and period are both clusterUpdateTime seconds. Throwable is caught inside
		// the task because a ScheduledExecutorService stops repeating a task whose run throws.
		executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					// Updates pause while the network is marked down; checkNetWork sets the flag
					// back only after a rejoin.
					if (!RPCRunStatus.networkConnct) {
						return;
					}
					if (RPCParam.isClientMode()) {
						updateCluster(ClusterMessageType.CLIENT_UPDATE);
					} else {
						// A server refreshes its own load figures first, so the SERVER_UPDATE
						// message carries current values.
						Node.getServerInfo().updateRunInfo();
						updateCluster(ClusterMessageType.SERVER_UPDATE);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}, RPCParam.getClusterUpdateTime(), RPCParam.getClusterUpdateTime(), TimeUnit.SECONDS);
		// Runs every reconnect interval in seconds and acts only when the detected state differs
		// from RPCRunStatus.networkConnct.
		executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					checkNetWork();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}, RPCParam.getReconncetTime(), RPCParam.getReconncetTime(), TimeUnit.SECONDS);
	}

	/**
	 * 重新同步数据库数据后重新加入集群
	 */
	@RpcMethod(load = false)
	public static void joinCluster() throws CustomException {
		Node.reStart();
		join();
	}

	/**
	 * 远程要求本节点重新加入集群
	 */
	@RpcMethod(desc = "重新加入集群", load = true)
	public static void reJoinCluster() throws CustomException {
		// The reason is set before joinCluster so this round's send logs carry it; it is not reset
		// afterwards, so later sends keep it until another rejoin changes it.
		reJoinRemak = ClusterDataParam.reLoadService;
		joinCluster();
	}

	/**
	 * 向数据库中登记的节点及已知节点发送加入消息
	 */
	@RpcMethod(load = false)
	private static void join() {
		Print.info("【集群】开始加入集群：" + reJoinRemak);
		// Starts a new round, so clients notified in an earlier join can be notified again by
		// sendJoin2Client.
		joinClients.clear();
		// LinkedHashMap keeps database rows first, newest start time first, then known nodes not
		// already listed; a repeated address replaces the earlier value but keeps its position.
		Map<String, NodeInfo> nodes = new LinkedHashMap<>();
		List<MonitorNode> list = RPCDBManager.get().createQuery("from MonitorNode order by startTime desc ").getResultList();
		for (MonitorNode m : list) {
			nodes.put(m.getHost() + ":" + m.getPort(), new NodeInfo(m.getHost(), m.getPort(), m.getCallPort(), m.getName(),
					m.getCpuId(), m.getMac(), m.getMotherboard()));
		}
		for (ServerInfo serverInfo : serverInfos.values()) {
			nodes.putIfAbsent(serverInfo.getAddress(), serverInfo);
		}
		// In client mode the known clients from clientInfos are never added, so only database rows
		// and known servers receive CLIENT_JOIN.
		if (RPCParam.isClientMode()) {
			for (NodeInfo nodeInfo : nodes.values()) {
				if (!isLocal(nodeInfo)) {
					send(nodeInfo, ClusterMessageType.CLIENT_JOIN);
				}
			}
			return;
		}
		// Marking the known clients as notified stops sendJoin2Client from messaging them a second
		// time in this round.
		for (ClientInfo clientInfo : clientInfos.values()) {
			nodes.putIfAbsent(clientInfo.getAddress(), clientInfo);
			joinClients.add(clientInfo.getAddress());
		}
		// 加入消息带上本节点当前的负载信息
		Node.getServerInfo().updateRunInfo();
		for (NodeInfo nodeInfo : nodes.values()) {
			if (!isLocal(nodeInfo)) {
				send(nodeInfo, ClusterMessageType.SERVER_JOIN);
			}
		}
	}

	/**
	 * 检测网络，断开时通知相关组件，恢复时通知并重新加入集群
	 */
	@RpcMethod(load = false)
	private static void checkNetWork() throws CustomException {
		boolean connect = false;
		try {
			NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(RPCParam.getHost()));
			// Any lookup error leaves connect false and is handled as a disconnect.
			connect = networkInterface != null && networkInterface.isUp();
		} catch (Exception e) {
			Print.error("【集群】网络检测出错：" + e.getMessage());
		}
		// Only a change of state is handled, so a lost connection is announced once and a node
		// that stays up does nothing.
		if (connect == RPCRunStatus.networkConnct) {
			return;
		}
		if (!connect) {
			RPCRunStatus.networkConnct = false;
			NetWorkManager.disconnect();
			return;
		}
		// The flag turns true only after joinCluster returns; if that throws, the flag stays
		// false, updates stay paused and the next check retries the reconnect.
		NetWorkManager.connect();
		reJoinRemak = ClusterDataParam.netWorkJoin;
		joinCluster();
		RPCRunStatus.networkConnct = true;
	}

	/**
	 * 发送集群消息，失败时断开该节点（串行发送：集群客户端共用一个bootstrap）
	 */
	@RpcMethod(load = false)
	private static synchronized void send(NodeInfo remoteNode, ClusterMessageType type) {
		String address = remoteNode.getAddress();
		ClusterTransType clusterTransType = ClusterTransType.get(type);
		ClusterMessage request = new ClusterMessage();
		request.setType(type);
		request.setClientAddr(RPCParam.getClusterAddr());
		clusterTransType.sendBefore(request, remoteNode, type);
		// The log is looked up after sendBefore; the [1] suffix marks logs of messages this node
		// sent, and a missing log only skips setting the remark.
		MonitorClusterLog log = ClusterLogManager.getLogMap().get(request.getRequestId() + "[1]");
		if (log != null) {
			log.setRemark(reJoinRemak);
		}
		if (ClusterClientImpl.send(address, request)) {
			ClusterLogManager.updateClusterLog(request.getRequestId(), true, null, 1);
		} else {
			ClusterLogManager.updateClusterLog(request.getRequestId(), false, "发送失败", 1);
			clusterTransType.sendFail(address, type);
		}
	}

	/**
	 * 向集群中的服务端（服务端模式下也向客户端）发送更新消息
	 */
	@RpcMethod(load = false)
	public static void updateCluster(ClusterMessageType type) {
		// The values are copied into a list first, so nodes added or removed while sending do not
		// change this round; a client sends only to servers.
		List<NodeInfo> nodes = new ArrayList<NodeInfo>(serverInfos.values());
		if (!RPCParam.isClientMode()) {
			nodes.addAll(clientInfos.values());
		}
		for (NodeInfo nodeInfo : nodes) {
			send(nodeInfo, type);
		}
	}

	/**
	 * 服务端加入后，把加入消息异步发给本轮尚未通知的客户端
	 */
	@RpcMethod(load = false)
	public static void sendJoin2Client(final ClusterMessageType type) {
		if (RPCParam.isClientMode()) {
			return;
		}
		for (final ClientInfo clientInfo : clientInfos.values()) {
			// add returns false for an address already notified this round, including clients
			// marked by join.
			if (!joinClients.add(clientInfo.getAddress())) {
				continue;
			}
			// Sends are queued on the executor, so the caller does not wait for them.
			executor.execute(new Runnable() {
				@Override
				public void run() {
					send(clientInfo, type);
				}
			});
		}
	}

	/**
	 * 断开节点：移出集群和监控，关闭集群及调用通道
	 */
	@RpcMethod(load = false)
	public static void disconnect(String address) {
		// The address is tried as a server first, then as a client. Monitoring and the cluster
		// channel are cleared even for an unknown address, but the call channel is closed only
		// when the node is found, since its call address comes from NodeInfo.
		NodeInfo nodeInfo = serverInfos.remove(address);
		if (nodeInfo == null) {
			nodeInfo = clientInfos.remove(address);
		}
		MonitorManager.removeMonitorNode(address);
		ClusterClientImpl.closeChannel(address);
		if (nodeInfo != null) {
			CallManager.closeChannel(nodeInfo.getCallAddr());
			Print.warn("【集群】节点 " + address + " 断开，已移出集群");
		}
	}

	/**
	 * 添加节点（本节点除外）
	 */
	@RpcMethod(load = false)
	public static void addNode(NodeInfo nodeInfo) {
		if (nodeInfo == null || isLocal(nodeInfo)) {
			return;
		}
		// put replaces a node already stored under the same address; only servers are added to
		// monitoring, and a NodeInfo that is neither ServerInfo nor ClientInfo is ignored.
		if (nodeInfo instanceof ServerInfo) {
			serverInfos.put(nodeInfo.getAddress(), (ServerInfo) nodeInfo);
			MonitorManager.addMonitorNode((ServerInfo) nodeInfo);
			Print.info("【集群】服务端节点 " + nodeInfo.getAddress() + " 加入集群");
		} else if (nodeInfo instanceof ClientInfo) {
			clientInfos.put(nodeInfo.getAddress(), (ClientInfo) nodeInfo);
			Print.info("【集群】客户端节点 " + nodeInfo.getAddress() + " 加入集群");
		}
	}

	/**
	 * 更新已知服务端节点的负载信息（不替换节点）
	 */
	@RpcMethod(load = false)
	public static void updateNodeLoadInfo(ServerInfo serverInfo) {
		if (serverInfo == null) {
			return;
		}
		// Load figures are copied into the stored object in place; an unknown address is ignored,
		// so updates never add nodes.
		ServerInfo node = serverInfos.get(serverInfo.getAddress());
		if (node != null) {
			node.setLoadInfo(serverInfo.getCpu(), serverInfo.getFreeMemory(), serverInfo.getNetFlow(), serverInfo.getIo());
		}
	}

	@RpcMethod(load = false)
	public static Map<String, ServerInfo> getServerInfos() {
		// Returns the live map, not a copy, so changes made by a caller change cluster membership.
		return serverInfos;
	}

	@RpcMethod(load = false)
	public static Map<String, ClientInfo> getClientInfos() {
		return clientInfos;
	}

	/**
	 * 合并远程节点已知的服务端（已知的不替换）
	 */
	@RpcMethod(load = false)
	public static void setServerInfos(Map<String, ServerInfo> servers) {
		if (servers == null) {
			return;
		}
		for (ServerInfo serverInfo : servers.values()) {
			// putIfAbsent returns null only for a newly added address, so monitoring is added once
			// and known servers keep their stored object.
			if (!isLocal(serverInfo) && serverInfos.putIfAbsent(serverInfo.getAddress(), serverInfo) == null) {
				MonitorManager.addMonitorNode(serverInfo);
			}
		}
	}

	/**
	 * 合并远程节点已知的客户端（已知的不替换）
	 */
	@RpcMethod(load = false)
	public static void setClientInfos(Map<String, ClientInfo> clients) {
		if (clients == null) {
			return;
		}
		for (ClientInfo clientInfo : clients.values()) {
			if (!isLocal(clientInfo)) {
				clientInfos.putIfAbsent(clientInfo.getAddress(), clientInfo);
			}
		}
	}

	/**
	 * 按host和集群端口获取远程节点（服务端优先）
	 */
	@RpcMethod(load = false)
	public static NodeInfo getNodeInfo(String host, int port) {
		String address = host + ":" + port;
		NodeInfo nodeInfo = serverInfos.get(address);
		return nodeInfo != null ? nodeInfo : clientInfos.get(address);
	}

	@RpcMethod(load = false)
	public static ServerInfo getServerInfo(String host, int port) {
		return serverInfos.get(host + ":" + port);
	}

	@RpcMethod(load = false)
	private static boolean isLocal(NodeInfo nodeInfo) {
		// Exact string comparison, so the local node is recognised only when its address text
		// equals the configured cluster address.
		return RPCParam.getClusterAddr().equals(nodeInfo.getAddress());
	}
}
