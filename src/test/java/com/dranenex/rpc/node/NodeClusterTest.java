package com.dranenex.rpc.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.TestNodes;
import com.dranenex.rpc.call.client.CallProxy;
import com.dranenex.rpc.call.client.Request;
import com.dranenex.rpc.cluster.ClusterManager;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.db.TestDB;
import com.dranenex.rpc.monitor.MonitorManager;
import com.dranenex.rpc.monitor.MonitorNode;
import com.dranenex.rpc.monitor.client.MonitorProxy;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * 两个服务端节点（独立JVM，B的host为localhost）与本JVM的客户端节点组成集群；按名称顺序执行，最后停止B
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NodeClusterTest {

	private static Process serverA;
	private static Process serverB;

	@BeforeClass
	public static void start() throws Exception {
		serverA = TestNodes.startProcess(TestNodes.config("t-node-a", 9400, 9401), 9401);
		// B不定时更新负载，其负载信息只来自加入集群的消息
		serverB = TestNodes.startProcess(TestNodes.config("t-node-b", 9410, 9411, "host", "localhost", "clusterUpdateTime", "600"), 9411);
		String cfg = TestNodes.config("t-node-client", 9420, 9421, "clientMode", "true", "isSocketStart", "true",
				"socketPort", "9429");
		RPCParam.setPath(cfg);
		new NodeConf();
		// 集群端口已是数据库中服务端A的端口时拒绝启动
		RPCParam.setClusterPort(9400);
		try {
			MonitorManager.findEntry(null);
			fail();
		} catch (CustomException e) {
			assertEquals("20003", e.getKey());
		}
		RPCParam.setClusterPort(9420);
		TestNodes.startLocal(cfg);
		TestNodes.await(() -> ClusterManager.getServerInfos().keySet().containsAll(
				Arrays.asList("127.0.0.1:9400", "localhost:9410")), 30000);
	}

	@AfterClass
	public static void stop() throws Exception {
		TestNodes.stop(serverA);
		TestNodes.stop(serverB);
	}

	@Test
	public void routerFlagAndNoAccessNodeChooseTheServer() {
		// 同一路由标识的调用都到同一节点，另一标识到另一节点
		assertEquals(new HashSet<>(Arrays.asList("t-node-a", "t-node-b")), new HashSet<>(Arrays.asList(routed(1, null), routed(2, null))));
		// 不参与调用的主机不被调用
		assertEquals("t-node-a", routed(0, Collections.singleton("localhost")));
		assertEquals("t-node-b", routed(0, Collections.singleton("127.0.0.1")));
	}

	/**
	 * 调用remoteEcho 10次，返回执行的节点名，各次节点不同时为null
	 */
	private static String routed(int routerFlag, Set<String> noAccessNode) {
		Set<String> names = new HashSet<>();
		for (int i = 0; i < 10; i++) {
			Request request = new Request(RPCParam.MANAGER_KEY, "remoteEcho", "echo", "r");
			request.setFindLocalMethod(false);
			request.setRouterFlag(routerFlag);
			request.setNoAccessNode(noAccessNode);
			names.add(((String) CallProxy.call(request).getResult()).replace(":r", ""));
		}
		return names.size() == 1 ? names.iterator().next() : null;
	}

	@Test
	public void serversRegisterFindEachOtherServeTheClientAndDropStoppedNode() throws Exception {
		assertEquals(1, TestDB.count("select count(*) from t_monitor_node where name='t-node-a' and port=9400 and call_port=9401"));
		TestNodes.await(() -> {
			MonitorNode a = MonitorProxy.getLocalMonitorNode(RPCParam.MANAGER_KEY, "127.0.0.1", 9400);
			return a.getServerAddrs().contains("localhost:9410") && a.getClientAddrs().contains("127.0.0.1:9420");
		}, 30000);
		String result = (String) CallProxy.callObjs(RPCParam.MANAGER_KEY, "remoteEcho", "echo", "c").getResult();
		assertTrue(result, result.equals("t-node-a:c") || result.equals("t-node-b:c"));

		// 停止的节点退出集群
		TestNodes.stop(serverB);
		TestNodes.await(() -> !ClusterManager.getServerInfos().containsKey("localhost:9410"), 30000);
		TestNodes.await(() -> !MonitorProxy.getLocalMonitorNode(RPCParam.MANAGER_KEY, "127.0.0.1", 9400)
				.getServerAddrs().contains("localhost:9410"), 30000);
		assertEquals("t-node-a:d", CallProxy.callObjs(RPCParam.MANAGER_KEY, "remoteEcho", "echo", "d").getResult());
	}

	@Test
	public void socketServiceEchoesFramedBody() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 9429)) {
			OutputStream out = socket.getOutputStream();
			out.write(new byte[] { (byte) 170, 1, 0, 9, 'h', 'e', 'l', 'l', 'o' });
			out.flush();
			InputStream in = socket.getInputStream();
			byte[] body = new byte[5];
			int n = 0;
			while (n < 5) {
				n += in.read(body, n, 5 - n);
			}
			assertEquals("hello", new String(body, StandardCharsets.UTF_8));
		}
	}
}
