/*
 * Exercises monitoring, logging, cluster settings, generic calls and rejoin across two nodes: this
 * JVM on 9600 and a separate process on 9610. Tests act on the remote node through MonitorProxy,
 * ConfigProxy, ClusterProxy and CallProxy, then check the effects in the monitor and service
 * tables through db(). They poll with awaitDb or TestNodes.await because counters and statuses
 * reach the database and the other node only after a delay. Tests that change enable flags, the
 * call time-out or t_service/t_method rows restore them in finally blocks so later tests find a
 * working cluster.
 */
package com.dranenex.rpc.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.annotation.RpcClass;
import com.dranenex.rpc.TestNodes;
import com.dranenex.rpc.auth.RPCDBManager;
import com.dranenex.rpc.call.client.CallProxy;
import com.dranenex.rpc.call.client.Request;
import com.dranenex.rpc.call.client.Response;
import com.dranenex.rpc.cluster.ClusterManager;
import com.dranenex.rpc.cluster.client.ClusterProxy;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.core.client.ConfigProxy;
import com.dranenex.rpc.db.DBexecute;
import com.dranenex.rpc.monitor.client.MonitorProxy;
import com.dranenex.rpc.node.ServerInfo;

import java.util.List;
import java.util.concurrent.Callable;

import javax.persistence.EntityManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 监控、日志、集群设置、通用调用、重新加入集群：本JVM节点(9600)操作独立JVM节点(9610)
 */
public class MonitorJobsTest {

	/** 两节点都有的服务：读本节点的调用超时 */
	@RpcClass("monitorTestProbe")
	public static class Probe {
		public int timeOut() {
			// Returns the time-out of whichever node runs the call, so a caller can tell whether a
			// setting reached that node.
			return RPCParam.getCallTimeOut();
		}
	}

	static final String H = "127.0.0.1";
	/**
	 * Node ids in host:port form, also used as ids and prefixes in the monitor tables.
	 */
	static final String L = H + ":9600", R = H + ":9610";
	static final String K = RPCParam.MANAGER_KEY;
	private static Process remote;

	@BeforeClass
	public static void start() throws Exception {
		remote = TestNodes.startPair(TestNodes.config("t-mon-remote", 9610, 9611, "monitor2DbTime", "1"), 9610,
				TestNodes.config("t-mon-local", 9600, 9601, "monitor2DbTime", "1"));
	}

	@AfterClass
	public static void stop() throws Exception {
		TestNodes.stop(remote);
	}

	/**
	 * Statements not starting with lowercase "select" (update, replace, delete) return the update
	 * count. A select returns its first row's first column as a String, or null when there is no
	 * row.
	 */
	static Object db(String sql) throws Exception {
		return RPCDBManager.execute(new DBexecute<Object>() {
			@Override
			public Object execute(EntityManager em) {
				if (!sql.startsWith("select")) {
					return em.createNativeQuery(sql).executeUpdate();
				}
				List<?> list = em.createNativeQuery(sql).getResultList();
				return list.isEmpty() ? null : String.valueOf(list.get(0));
			}
		});
	}

	/**
	 * Polls for up to 10 seconds until the query returns exactly the expected string.
	 */
	static void awaitDb(String expected, String sql) throws Exception {
		TestNodes.await(() -> expected.equals(db(sql)), 10000);
	}

	/**
	 * Sends the request straight to the node on 9610 instead of letting the cluster choose one.
	 */
	static Response callR(String service, String method, Object... values) {
		Request request = new Request(K, service, method, values);
		request.setTo(H, 9610, 5000);
		return CallProxy.call(request);
	}

	/**
	 * Finds a remoteEcho method on the remote node by name, or returns null.
	 */
	static MonitorMethod remoteMethod(String name) throws Exception {
		for (MonitorMethod m : MonitorProxy.getMonitorMethodList(K, H, 9610, "remoteEcho")) {
			if (m.getName().equals(name)) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Returns the CustomException key, or null if the call succeeds; other exceptions pass
	 * through.
	 */
	static String code(Callable<?> c) throws Exception {
		try {
			c.call();
		} catch (CustomException e) {
			return e.getKey();
		}
		return null;
	}

	@Test
	public void callStatisticsAreWrittenToDb() throws Exception {
		// Prefix of a method id; the method name and the closing quote are added at each use.
		String m = "select concat(call_count,'/',call_error_count) from t_monitor_method where id='" + R + ":remoteEcho:";
		MonitorMethod echo = remoteMethod("echo"), add = remoteMethod("add");
		// Counters are read before the calls so later checks compare changes, since other tests
		// also add calls.
		long node = MonitorProxy.getLocalMonitorNode(K, H, 9610).getCallCount();
		String table = "select concat(call_count,'/',call_error_count) from t_monitor_table where id='" + R + ":getData:monitorTestCode'";
		// t holds the earlier call and error counts, or the single text "null" when the table has
		// no row yet.
		String[] t = String.valueOf(db(table)).split("/");
		for (int i = 0; i < 3; i++) {
			assertEquals("t-mon-remote:" + i, callR("remoteEcho", "echo", "" + i).getResult());
		}
		// Passing strings to add makes it fail, so it counts as a call and as an error.
		assertNotEquals("10000", callR("remoteEcho", "add", "x", "y").getStatus());
		Request data = new Request(K, "dataService", "getData", "monitorTestCode", 0, 10);
		data.setTableServiceCode("monitorTestCode");
		data.setTo(H, 9610, 5000);
		assertNotEquals("10000", CallProxy.call(data).getStatus());

		awaitDb((echo.getCallCount() + 3) + "/" + echo.getCallErrorCount(), m + "echo'");
		awaitDb((add.getCallCount() + 1) + "/" + (add.getCallErrorCount() + 1), m + "add'");
		// With no earlier row the first failed call gives 1/1; otherwise both counts go up by one.
		awaitDb(t[0].equals("null") ? "1/1" : (Long.parseLong(t[0]) + 1) + "/" + (Long.parseLong(t[1]) + 1), table);
		// Trace: 3 echo calls, 1 add and 1 getData make 5 more; >= allows for other calls counted
		// on the node.
		TestNodes.await(() -> Long.parseLong((String) db("select call_count from t_monitor_node where id='" + R + "'")) >= node + 5, 10000);

		// 启动时登记的服务与方法（两节点）
		assertEquals("1", db("select count(*) from t_monitor_service where id in ('" + R + ":remoteEcho','" + L + ":remoteEcho')"));
		assertEquals("2", db("select count(*) from t_monitor_method where id in ('" + R + ":monitorTestProbe:timeOut','" + L + ":monitorTestProbe:timeOut')"));
		// Services and methods still published have delete_flag 1; the rejoin test expects 0 for
		// ones no longer published.
		assertEquals("1", db("select delete_flag from t_service where name='remoteEcho'"));
		assertEquals("1", db("select delete_flag from t_method where id='remoteEcho:echo'"));
	}

	@Test
	public void zeroMillisecondCallKeepsMinTime() {
		// 0毫秒的调用之后，下一次调用不能覆盖最小时间
		for (long total : new long[] { 0, 40 }) {
			MonitorManager.setMonitorNodeCallBefore();
			MonitorManager.setMonitorNodeCallAfter(total, false, false);
			MonitorManager.setMoitorMethodCallBefore("monitorTestProbe", "timeOut");
			MonitorManager.setMonitorMethodCallAfter("monitorTestProbe", "timeOut", total, false, false);
			MonitorManager.setMonitorTableCallBefore("dataService", "getData", "monitorTestMin");
			MonitorManager.setMonitorTableCallAfter("dataService", "getData", "monitorTestMin", total, false, false);
		}
		// After a 0 ms call and then a 40 ms call, each minimum must still be 0.
		assertEquals(0, MonitorManager.getLocalMonitorNode().getCallMinTime());
		assertEquals(0, MonitorManager.getMonitorMethod("monitorTestProbe", "timeOut").getCallMinTime());
		assertEquals(0, MonitorManager.getMonitorTable("monitorTestMin").getCallMinTime());
	}

	@Test
	public void monitorIsReadFromAnotherNode() throws Exception {
		List<MonitorNode> nodes = MonitorProxy.getMonitorNodes(K, H, 9610);
		assertTrue(nodes.stream().anyMatch(n -> n.getId().equals(L)));
		assertTrue(nodes.stream().anyMatch(n -> n.getId().equals(R)));
		MonitorNode node = MonitorProxy.getLocalMonitorNode(K, H, 9610);
		assertEquals(R, node.getId());
		assertEquals("t-mon-remote", node.getName());
		assertTrue(MonitorProxy.getMonitorServiceList(K, H, 9610).stream().anyMatch(s -> s.getId().equals(R + ":remoteEcho")));
		// The local node's list has no remoteEcho, since only the remote node publishes it.
		assertTrue(MonitorProxy.getMonitorServiceList(K, H, 9600).stream().noneMatch(s -> s.getName().equals("remoteEcho")));
		assertEquals(R + ":remoteEcho:echo", remoteMethod("echo").getId());

		// Each bad input has its own code: null key 50018, empty host 30012, port 0 30013.
		assertEquals("50018", code(() -> MonitorProxy.getMonitorNodes(null, H, 9610)));
		assertEquals("30012", code(() -> MonitorProxy.getLocalMonitorNode(K, "", 9610)));
		assertEquals("30013", code(() -> MonitorProxy.getMonitorServiceList(K, H, 0)));
	}

	@Test
	public void disabledNodeServiceMethodGetNoCalls() throws Exception {
		String svc = "select status from t_monitor_service where id='" + R + ":remoteEcho'";
		String mth = "select status from t_monitor_method where id='" + R + ":remoteEcho:echo'";
		String node = "select status from t_monitor_node where id='" + R + "'";
		try {
			MonitorProxy.setEnableService(K, H, 9610, "remoteEcho", false);
			assertEquals("禁用", db(svc));
			// The database changes at once, but this node's cluster view picks up the status only
			// after a delay.
			TestNodes.await(() -> "禁用".equals(ClusterManager.getServerInfos().get(R).getServiceInfoMap().get("remoteEcho").getStatus()), 10000);
			assertTrue(MonitorProxy.getMonitorServiceList(K, H, 9610).stream().anyMatch(s -> s.getName().equals("remoteEcho") && s.getStatus().equals("禁用")));
			// The call must fail both when routed by the cluster and when sent straight to the
			// remote node.
			assertNotEquals("10000", CallProxy.callObjs(K, "remoteEcho", "echo", "s").getStatus());
			assertNotEquals("10000", callR("remoteEcho", "echo", "s").getStatus());
			MonitorProxy.setEnableService(K, H, 9610, "remoteEcho", true);
			assertEquals("启用", db(svc));
			// The first call after re-enabling can still fail, so the test polls.
			TestNodes.await(() -> "10000".equals(CallProxy.callObjs(K, "remoteEcho", "echo", "s").getStatus()), 10000);

			MonitorProxy.setEnableMethod(K, H, 9610, "remoteEcho", "echo", false);
			assertEquals("禁用", db(mth));
			assertEquals("禁用", remoteMethod("echo").getStatus());
			TestNodes.await(() -> !"10000".equals(CallProxy.callObjs(K, "remoteEcho", "echo", "m").getStatus()), 10000);
			// Disabling echo must leave other methods of the same service callable.
			assertEquals("10000", CallProxy.callObjs(K, "remoteEcho", "add", 1, 2).getStatus());
			MonitorProxy.setEnableMethod(K, H, 9610, "remoteEcho", "echo", true);
			assertEquals("启用", db(mth));
			TestNodes.await(() -> "10000".equals(CallProxy.callObjs(K, "remoteEcho", "echo", "m").getStatus()), 10000);

			MonitorProxy.setEnableNode(K, H, 9610, false);
			assertEquals("禁用", db(node));
			ServerInfo info = ClusterManager.getServerInfos().get(R);
			TestNodes.await(() -> "禁用".equals(info.getStatus()), 10000);
			assertNotEquals("10000", CallProxy.callObjs(K, "remoteEcho", "echo", "n").getStatus());
			assertNotEquals("10000", callR("remoteEcho", "echo", "n").getStatus());
			// 系统服务不受节点禁用影响
			assertEquals("禁用", MonitorProxy.getLocalMonitorNode(K, H, 9610).getStatus());
			MonitorProxy.setEnableNode(K, H, 9610, true);
			assertEquals("启用", db(node));
			TestNodes.await(() -> "10000".equals(CallProxy.callObjs(K, "remoteEcho", "echo", "n").getStatus()), 10000);
		} finally {
			// Enables all three again even after a failed assertion, so the remote node is not
			// left disabled.
			MonitorProxy.setEnableService(K, H, 9610, "remoteEcho", true);
			MonitorProxy.setEnableMethod(K, H, 9610, "remoteEcho", "echo", true);
			MonitorProxy.setEnableNode(K, H, 9610, true);
		}
	}

	@Test
	public void callsAndJoinsAreLogged() throws Exception {
		Request ok = new Request(K, "remoteEcho", "echo", "log");
		CallProxy.call(ok);
		Request bad = new Request(K, "remoteEcho", "add", "x", "y");
		bad.setTo(H, 9610, 5000);
		CallProxy.call(bad);
		// Each row reads sender|receiver|status|result|1 when error is null, 0 when it is set.
		String log = "select concat(sender,'|',receiver,'|',status,'|',ifnull(result,''),'|',error is null) from t_monitor_call_log where request_id='";
		// The ok request has no target, but remoteEcho exists only on the remote node; its
		// receiver is logged as port 9611, not 9610.
		awaitDb(L + "|" + H + ":9611|成功|t-mon-remote:log|1", log + ok.getRequestId() + "'");
		awaitDb(L + "|" + H + ":9611|失败||0", log + bad.getRequestId() + "'");

		// A join must be logged in both directions between the two nodes.
		awaitDb("1", "select count(*)>0 from t_monitor_cluster_log where type='服务端加入' and end_=1 and sender_addr='" + L + "' and receiver_addr='" + R + "'");
		awaitDb("1", "select count(*)>0 from t_monitor_cluster_log where type='服务端加入' and end_=1 and sender_addr='" + R + "' and receiver_addr='" + L + "'");
	}

	@Test
	public void callTimeOutIsSetOnEveryNode() throws Exception {
		// Saved so the finally block can restore it.
		int before = RPCParam.getCallTimeOut();
		try {
			// A null key is refused with 50018, and the local value stays unchanged.
			assertEquals("50018", code(() -> new ConfigProxy().setCallTimeOut(null, 7)));
			assertEquals(before, RPCParam.getCallTimeOut());
			assertTrue(new ConfigProxy().setCallTimeOut(K, 7));
			assertEquals(7, RPCParam.getCallTimeOut());
			// The probe runs on the remote node, so 7 coming back shows the setting reached that
			// node.
			TestNodes.await(() -> Integer.valueOf(7).equals(callR("monitorTestProbe", "timeOut").getResult()), 10000);
		} finally {
			new ConfigProxy().setCallTimeOut(K, before);
		}
		// Waits until the remote node has the old value again, so later tests see the usual
		// time-out.
		TestNodes.await(() -> Integer.valueOf(before).equals(callR("monitorTestProbe", "timeOut").getResult()), 10000);
	}

	@Test
	public void genericCallReachesTheGivenNode() throws Exception {
		// callData takes host, port, service, method and arguments; the outer result wraps the
		// target's own Response.
		Response response = CallProxy.callObjs(K, "callService", "callData", H, 9610, "remoteEcho", "echo", "g");
		assertEquals("t-mon-remote:g", ((Response) response.getResult()).getResult());
		// 两节点都有的服务也由指定节点执行
		response = CallProxy.callObjs(K, "callService", "callData", H, 9610, "monitorManager", "getLocalMonitorNode");
		// The id R shows the remote node ran the call, although the service exists on both nodes.
		assertEquals(R, ((MonitorNode) ((Response) response.getResult()).getResult()).getId());
		response = CallProxy.callObjs(K, "callService", "callData", H, -1, "remoteEcho", "echo", "g");
		// An invalid port fails inside the wrapped Response with 30004, while the outer call still
		// returns.
		assertEquals("30004", ((Response) response.getResult()).getStatus());
	}

	@Test
	public void rejoinRereadsMonitorDataFromDb() throws Exception {
		// Truncated to whole seconds so it can be compared with from_unixtime, which takes
		// seconds.
		long start = System.currentTimeMillis() / 1000 * 1000;
		try {
			// Changed only in the database; after the rejoin the remote node must report this
			// status.
			db("update t_monitor_method set status='禁用' where id='" + R + ":remoteEcho:add'");
			// Set to 0 here; after the rejoin it is expected to be 1 again.
			db("update t_method set delete_flag=0 where id='remoteEcho:echo'");
			// 已不再发布的服务与方法：重新装载后标记为删除
			db("replace into t_service (name,clazz) values('monitorTestGone','x.Gone')");
			db("replace into t_method (id,service_name,name) values('monitorTestGone:run','monitorTestGone','run'),('remoteEcho:monitorTestGone','remoteEcho','monitorTestGone')");
			assertTrue(ClusterProxy.rejoinCluster(K, H, 9610));
			// Rows for a service and method the remote node no longer publishes end with
			// delete_flag 0.
			assertEquals("0", db("select delete_flag from t_service where name='monitorTestGone'"));
			assertEquals("0", db("select sum(delete_flag) from t_method where id in ('monitorTestGone:run','remoteEcho:monitorTestGone')"));
			assertEquals("1", db("select delete_flag from t_service where name='remoteEcho'"));
			assertEquals("禁用", remoteMethod("add").getStatus());
			TestNodes.await(() -> !"10000".equals(CallProxy.callObjs(K, "remoteEcho", "add", 1, 2).getStatus()), 10000);
			assertEquals("1", db("select delete_flag from t_method where id='remoteEcho:echo'"));
			// Only log rows written since this test started count.
			awaitDb("1", "select count(*)>0 from t_monitor_cluster_log where remark='重新装载服务类' and sender_addr='" + R
					+ "' and receiver_addr='" + L + "' and create_time>=from_unixtime(" + start / 1000 + ")");
		} finally {
			db("delete from t_service where name='monitorTestGone'");
			db("delete from t_method where id in ('monitorTestGone:run','remoteEcho:monitorTestGone')");
			// add was disabled only in the database, so it is enabled again through the proxy; the
			// await below waits until it can be called.
			MonitorProxy.setEnableMethod(K, H, 9610, "remoteEcho", "add", true);
		}
		TestNodes.await(() -> "10000".equals(CallProxy.callObjs(K, "remoteEcho", "add", 1, 2).getStatus()), 10000);
	}
}
