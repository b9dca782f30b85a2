package com.dranenex.rpc.encrypt;

import com.dranenex.javaclassloader.Hotswap;
import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.client.ClassUtils;
import com.dranenex.rpc.auth.AuthManager;
import com.dranenex.rpc.auth.RPCDBManager;
import com.dranenex.rpc.call.CallManager;
import com.dranenex.rpc.call.table.DataServiceManager;
import com.dranenex.rpc.cluster.ClusterManager;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.core.SystemCodeManager;
import com.dranenex.rpc.limit.GloablLimitCallManager;
import com.dranenex.rpc.monitor.CallLogManager;
import com.dranenex.rpc.monitor.ClusterLogManager;
import com.dranenex.rpc.monitor.MonitorManager;
import com.dranenex.rpc.node.ClientInfo;
import com.dranenex.rpc.node.Node;
import com.dranenex.rpc.node.NodeConf;
import com.dranenex.rpc.node.NodeStartProcess;
import com.dranenex.rpc.node.RPCHotswap;
import com.dranenex.rpc.node.ServerInfo;
import com.dranenex.rpc.other.socket.SocketManager;

/**
 * Starts one node, in client or server mode as RPCParam says.
 */
public final class NodeEncrypt {
	/**
	 * 启动节点：有参数时为配置文件路径
	 */
	public static void main(String[] args) throws CustomException {
		// Only the first argument is used, as the configuration path. Any further arguments are
		// ignored.
		if (args.length > 0) {
			NodeEncrypt.startByPath(args[0]);
		} else {
			NodeEncrypt.start();
		}
	}

	/**
	 * 标准启动
	 * 
	 * @param name 节点名称
	 * @throws CustomException
	 */
	public static void start(String name) throws CustomException {
		NodeEncrypt.start(new NodeConf(name));
	}

	/**
	 * 标准启动
	 * 
	 * @throws CustomException
	 */
	public static void start() throws CustomException {
		NodeEncrypt.start(new NodeConf());
	}

	/**
	 * 指定配置文件路径的启动
	 * 
	 * @param path 配置文件
	 * @throws CustomException
	 */
	public static void startByPath(String path) throws CustomException {
		// The path is recorded before the configuration object is built and the node starts.
		RPCParam.setPath(path);
		NodeEncrypt.start(new NodeConf());
	}

	/**
	 * Returns null when no hook class is configured. The class needs a no-argument constructor
	 * that newInstance can call. Each lookup or construction failure becomes a CustomException
	 * naming the class.
	 */
	private static NodeStartProcess getNodeStartProcess() throws CustomException {
		String process = RPCParam.getNodeStartProcess();
		if (StringUtils.isNull(process)) {
			return null;
		}
		try {
			Class<?> clazz = Class.forName(process);
			Object obj = clazz.newInstance();
			if (obj instanceof NodeStartProcess) {
				return (NodeStartProcess) obj;
			} else {
				throw new CustomException("",
						"参数【" + RPCParam.nodeStartProcess + "】配置的节点启动处理类【" + process + "】不是合法子类！");
			}
		} catch (ClassNotFoundException e) {
			throw new CustomException("",
					"参数【" + RPCParam.nodeStartProcess + "】配置的节点启动处理类【" + process + "】不存在！");
		} catch (InstantiationException e) {
			throw new CustomException("",
					"参数【" + RPCParam.nodeStartProcess + "】配置的节点启动处理类【" + process + "】不能调用构造函数实例化！");
		} catch (IllegalAccessException e) {
			throw new CustomException("",
					"参数【" + RPCParam.nodeStartProcess + "】配置的节点启动处理类【" + process + "】不能调用构造函数实例化！");
		}
	}

	/**
	 * 根据节点配置启动
	 * 
	 * @param cfg 节点配置
	 * @throws CustomException
	 */
	public static void start(NodeConf cfg) throws CustomException {
		NodeStartProcess nodeStart = null;
		try {
			if (cfg == null) {
				cfg = new NodeConf();
			}
			try {
				// A bad hook class is only logged. Startup goes on without before and after hooks.
				nodeStart = NodeEncrypt.getNodeStartProcess();
			} catch (CustomException e1) {
				Print.error("【启动】" + e1.getMessage());
			}
			if (nodeStart != null) {
				nodeStart.before();
			}
			System.err.println("【集群】启动的模式:" + (RPCParam.isClientMode() ? "客户端" : "服务端"));
			// This runs before any host or port is read from RPCParam below.
			MonitorManager.findEntry(cfg);
			System.err.println("【集群】" + RPCParam.getHost() + " 绑定集群端口：" + RPCParam.getClusterPort());
			System.err.println("【集群】" + RPCParam.getHost() + " 绑定调用端口：" + RPCParam.getCallPort());
			if (RPCParam.isClientMode()) {
				ClientInfo clientInfo = new ClientInfo(RPCParam.getHost(), RPCParam.getClusterPort(),
						RPCParam.getCallPort(), RPCParam.getName());
				clientInfo.setServiceInfoMap(ClassUtils.load());
				clientInfo.initComputerInfo();
				Node.setClientInfo(clientInfo);
			} else {
				ServerInfo serverInfo = new ServerInfo();
				serverInfo.setHost(RPCParam.getHost());
				serverInfo.setClusterPort(RPCParam.getClusterPort());
				serverInfo.setCallPort(RPCParam.getCallPort());
				serverInfo.setServiceInfoMap(ClassUtils.load());
				serverInfo.setName(RPCParam.getName());
				serverInfo.initComputerInfo();
				Node.setServerInfo(serverInfo);
			}
			// Runs only after the client or server info has been stored on Node.
			Node.setAddress();
			// 初始化激活权限管理
			AuthManager.init();
			// 初始化调用服务
			CallManager.start();
			// Cluster monitoring and, further down, hot swap are started only in server mode.
			if (!RPCParam.isClientMode()) {
				// 初始化集群监测
				MonitorManager.start();
			}
			// 初始化表服务
			DataServiceManager.start();
			if (RPCParam.isSocketStart()) {
				new SocketManager().start();
			}
			ClusterLogManager.start();
			CallLogManager.start();
			// 初始化集群管理
			ClusterManager.start();
			// 初始化全局限流管理
			GloablLimitCallManager.start();
			RPCDBManager.get().clear();
			if (!RPCParam.isClientMode()) {
				// 启动热更新
				Hotswap.setInstance(new RPCHotswap());
			}
		} catch (Throwable e) {
			// Every Throwable is caught. Only a CustomException whose key is an exit code stops
			// the process with -1. Anything else is printed and the method still reaches after().
			if (e instanceof CustomException) {
				CustomException customException = (CustomException) e;
				if (SystemCodeManager.isExitException(customException.getKey())) {
					Print.error("【启动】运行出现需要停止程序的异常，开始停止程序");
					e.printStackTrace();
					System.exit(-1);
				}
			}
			e.printStackTrace();
		}
		// Also runs when startup failed without exiting, including when before() itself threw.
		if (nodeStart != null) {
			nodeStart.after();
		}
	}
}
