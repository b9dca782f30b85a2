/*
 * Starts a two-node cluster: a separate JVM with cluster port 9310 and call port 9311, which alone
 * has the compiled remoteEcho service, and a node inside this JVM on 9300/9301. It then checks how
 * calls made from this JVM are routed and answered. The tests cover each CallProxy entry style,
 * routing to a fixed address, and the status codes returned for bad targets, services, arguments
 * and time limits. Results carry the answering node's name, which shows which JVM ran the call.
 */
package com.dranenex.rpc;

import static org.junit.Assert.assertEquals;

import com.dranenex.rpc.call.client.CallProxy;
import com.dranenex.rpc.call.client.Request;
import com.dranenex.rpc.call.client.Response;
import com.dranenex.rpc.core.RPCParam;

import java.util.LinkedHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 本JVM节点调用只有另一节点才有的服务
 */
public class ClusterCallTest {

	/**
	 * The child JVM running the remote node; it is destroyed in stop.
	 */
	private static Process remote;

	@BeforeClass
	public static void start() throws Exception {
		// startPair uses 9310 + 1 as the call port to wait on, so it must match the 9311 in the
		// remote config.
		remote = TestNodes.startPair(TestNodes.config("t-call-remote", 9310, 9311), 9310, TestNodes.config("t-call-local", 9300, 9301));
	}

	@AfterClass
	public static void stop() throws Exception {
		TestNodes.stop(remote);
	}

	@Test
	public void callsReachTheNodeHoldingTheService() throws Exception {
		Response objs = CallProxy.callObjs(RPCParam.MANAGER_KEY, "remoteEcho", "echo", "hi");
		// getError is passed as the assertion message, so a failure shows the error text next to
		// the unexpected status.
		assertEquals(objs.getError(), "10000", objs.getStatus());
		assertEquals("t-call-remote:hi", objs.getResult());

		// The JSON object's keys must match the method's parameter names. TestNodes compiles
		// RemoteEcho with -parameters so that the names a and b are kept.
		assertEquals(5, CallProxy.callJson(RPCParam.MANAGER_KEY, "remoteEcho", "add", "{\"a\":2,\"b\":3}").getResult());

		LinkedHashMap<String, Object> map = new LinkedHashMap<>();
		map.put("a", 4);
		map.put("b", 6);
		assertEquals(10, CallProxy.callObjMap(RPCParam.MANAGER_KEY, "remoteEcho", "add", map).getResult());

		// A typed proxy for IRemoteEcho is built over the service named remoteEcho, so calling
		// echo on it goes to the remote node.
		IRemoteEcho echo = CallProxy.getInstance(RPCParam.MANAGER_KEY, IRemoteEcho.class, "remoteEcho");
		assertEquals("t-call-remote:x", echo.echo("x"));
	}

	@Test
	public void localServiceAnswersHere() {
		// localEcho exists in both JVMs; without a fixed address, this call is expected to be
		// answered by the node in this JVM.
		assertEquals("t-call-local:l", CallProxy.callObjs(RPCParam.MANAGER_KEY, "localEcho", "echo", "l").getResult());
	}

	@Test
	public void callRoutedByAddress() {
		// 本节点也有 localEcho，指定地址时由该地址的节点执行
		Request request = new Request(RPCParam.MANAGER_KEY, "localEcho", "echo", "to");
		// Sends the call to the node with cluster port 9310, with a 3000 ms limit.
		request.setTo("127.0.0.1", 9310, 3000);
		assertEquals("t-call-remote:to", CallProxy.call(request).getResult());

		request = new Request(RPCParam.MANAGER_KEY, "remoteEcho", "echo", "to");
		// No node uses port 9999, and the test expects status 30020.
		request.setTo("127.0.0.1", 9999, 500);
		assertEquals("30020", CallProxy.call(request).getStatus());
	}

	@Test
	public void callErrors() {
		// The expected statuses are 30023 for an unknown service and 30027 when add gets one
		// argument instead of two.
		assertEquals("30023", CallProxy.callObjs(RPCParam.MANAGER_KEY, "noSuchService", "echo", "x").getStatus());
		assertEquals("30027", CallProxy.callObjs(RPCParam.MANAGER_KEY, "remoteEcho", "add", 1).getStatus());

		Request slow = new Request(RPCParam.MANAGER_KEY, "remoteEcho", "sleep", 3000);
		// The 500 ms limit is shorter than the 3000 ms sleep, and the test expects status 30003.
		slow.setTo("127.0.0.1", 9310, 500);
		Response response = CallProxy.call(slow);
		assertEquals(response.getError(), "30003", response.getStatus());
	}
}
