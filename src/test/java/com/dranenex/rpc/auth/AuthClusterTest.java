/*
 * Checks user, method-grant and table-grant management through the authManager service in a
 * two-node cluster. The remote node uses cluster port 9510 and the local node 9500. Each step
 * changes data through the IAuthManager proxy and checks the database row with AuthProbe.sql. It
 * then waits until a call made on both nodes returns the expected status, since the other node
 * learns of changes by notification. Each test uses its own user id, authT1 to authT4, so tests
 * can run in any order. The shared rows are cleared before and after the class.
 */
package com.dranenex.rpc.auth;

import static com.dranenex.rpc.auth.AuthProbe.TABLE;
import static com.dranenex.rpc.auth.AuthProbe.awaitEq;
import static com.dranenex.rpc.auth.AuthProbe.from;
import static com.dranenex.rpc.auth.AuthProbe.local;
import static com.dranenex.rpc.auth.AuthProbe.localTable;
import static com.dranenex.rpc.auth.AuthProbe.sql;
import static org.junit.Assert.assertEquals;

import com.dranenex.rpc.TestNodes;
import com.dranenex.rpc.base.manager.IAuthManager;
import com.dranenex.rpc.call.client.CallProxy;
import com.dranenex.rpc.call.client.CallTableServiceProxy;
import com.dranenex.rpc.call.client.Request;
import com.dranenex.rpc.call.table.entity.UserMethod;
import com.dranenex.rpc.core.RPCParam;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 用户、方法授权、表服务授权经 authManager 在两个节点的集群中管理，及每次调用的鉴权
 */
public class AuthClusterTest {

	/**
	 * Cluster port of the remote node; its call port is 9511.
	 */
	private static final int REMOTE = 9510;
	/**
	 * The manager key; calls made with it are also the manager's own calls to authManager.
	 */
	private static final String K = RPCParam.MANAGER_KEY;
	private static Process remote;
	private static IAuthManager auth;

	@BeforeClass
	public static void start() throws Exception {
		// Removes leftovers from an earlier run before the nodes start.
		AuthProbe.resetDb();
		remote = TestNodes.startPair(TestNodes.config("t-auth-remote", REMOTE, 9511), REMOTE, TestNodes.config("t-auth-local", 9500, 9501));
		auth = CallProxy.getInstance(K, IAuthManager.class, "authManager");
	}

	@AfterClass
	public static void stop() throws Exception {
		TestNodes.stop(remote);
		AuthProbe.resetDb();
	}

	/** 用户在本节点与另一节点上调用 authProbe.ping 的结果 */
	private static String both(String user) {
		// The left side is called in this JVM. The right side is issued on the remote node itself,
		// through its authProbe.call, so each side shows one node's own check.
		return local(user, "authProbe", "ping") + "|" + from(REMOTE, user, null, 0, "authProbe", "ping");
	}

	/** 表服务调用在两个节点上的状态码 */
	private static String bothTable(String user, String method, Object... args) {
		// Same as both but for the table service; only the status part of each result is kept.
		return code(localTable(user, method, args)) + "|" + code(from(REMOTE, user, TABLE, 0, "dataService", method, args));
	}

	private static String code(String result) {
		// Results are either a bare 5-character status or "10000:" plus the result, so the first
		// five characters are always the status.
		return result.substring(0, 5);
	}

	/** 等到另一节点也已处理了通知 */
	private static void awaitBoth(String user, String expected) throws Exception {
		// Polls until both nodes show the expected pair, because the notification reaches the
		// other node asynchronously.
		awaitEq(expected, () -> both(user));
	}

	@Test
	public void users() throws Exception {
		assertEquals(true, auth.addUser(K, "authT1", "authUser1", "pw", "甲"));
		// The stored user_key must equal the database's SHA-256 of the key string.
		assertEquals("启用", sql("select status from t_user where id='authT1' and user_key=sha2('authUser1', 256)"));
		awaitBoth("authUser1", "50003|50003"); // 用户存在，但没有授权

		auth.disableUser(K, "authT1");
		assertEquals("禁用", sql("select status from t_user where id='authT1'"));
		awaitBoth("authUser1", "50002|50002");

		auth.enableUser(K, "authT1");
		assertEquals("启用", sql("select status from t_user where id='authT1'"));
		awaitBoth("authUser1", "50003|50003");

		// 删除用户同时删除其授权
		auth.addUserMethods(K, "authT1", Arrays.asList(new UserMethod("authProbe", "ping")));
		auth.addUserTableServiceCodes(K, "authT1", Arrays.asList(TABLE));
		awaitBoth("authUser1", "10000:t-auth-local|10000:t-auth-remote");
		auth.deleteUser(K, "authT1");
		// The sum of three counts is 0 only if deleteUser removed the user row and every grant
		// row.
		assertEquals(0L, sql("select (select count(*) from t_user where id='authT1') + (select count(*) from user_method where user_id='authT1')"
				+ " + (select count(*) from user_table where user_id='authT1')"));
		awaitBoth("authUser1", "50001|50001");

		// personId为空：在另一节点上执行时返回其500xx码
		Request request = new Request(K, "authManager", "deleteUser", K, "");
		request.setTo("127.0.0.1", REMOTE, 5000);
		// An empty personId sent to the remote node is expected to return status 50011.
		assertEquals("50011", CallProxy.call(request).getStatus());
	}

	@Test
	public void methodGrants() throws Exception {
		auth.addUser(K, "authT2", "authUser2", "pw", "乙");
		assertEquals(true, auth.addUserMethods(K, "authT2", Arrays.asList(new UserMethod("authProbe", "ping"))));
		assertEquals("启用", sql("select status from user_method where user_id='authT2' and service='authProbe' and method='ping'"));
		awaitBoth("authUser2", "10000:t-auth-local|10000:t-auth-remote");

		// Method grants are identified by strings of the form service:method.
		List<String> ids = Arrays.asList("authProbe:ping");
		auth.disableUserMethods(K, "authT2", ids);
		assertEquals("禁用", sql("select status from user_method where user_id='authT2'"));
		awaitBoth("authUser2", "50004|50004");

		auth.enableUserMethods(K, "authT2", ids);
		assertEquals("启用", sql("select status from user_method where user_id='authT2'"));
		awaitBoth("authUser2", "10000:t-auth-local|10000:t-auth-remote");

		auth.deleteUserMethods(K, "authT2", ids);
		assertEquals(0L, sql("select count(*) from user_method where user_id='authT2'"));
		awaitBoth("authUser2", "50003|50003");
	}

	@Test
	public void tableGrants() throws Exception {
		auth.addUser(K, "authT3", "authUser3", "pw", "丙");
		List<String> codes = Arrays.asList(TABLE);
		assertEquals(true, auth.addUserTableServiceCodes(K, "authT3", codes));
		// A query-only grant stores type "0001". The later steps show that adding update makes it
		// "0011" and disabling query makes it "0010".
		assertEquals("0001", sql("select type from user_table where user_id='authT3' and service_code=?", TABLE));
		HashMap<String, Object> set = new HashMap<>(), where = new HashMap<>();
		set.put("value", "v");
		where.put("code=", "authTnone");
		// The two maps become the SET and WHERE arguments of updateData.
		Object[] update = { set, where };
		awaitEq("10000|10000", () -> bothTable("authUser3", "getData", 0, 10));
		// With only the query grant, updateData is expected to return 50005 on both nodes.
		assertEquals("50005|50005", bothTable("authUser3", "updateData", update)); // 只有查询权限

		auth.addUserUpdateTableTableServiceCodes(K, "authT3", codes);
		assertEquals("0011", sql("select type from user_table where user_id='authT3'"));
		awaitEq("10000|10000", () -> bothTable("authUser3", "updateData", update));

		auth.disableUserTableServices(K, "authT3", codes); // 禁用查询权限
		assertEquals("0010", sql("select type from user_table where user_id='authT3'"));
		awaitEq("50005|50005", () -> bothTable("authUser3", "getData", 0, 10));
		// The update grant stays after the query grant is disabled, so updateData still succeeds.
		assertEquals("10000|10000", bothTable("authUser3", "updateData", update));

		auth.enableUserTableServices(K, "authT3", codes);
		assertEquals("0011", sql("select type from user_table where user_id='authT3'"));
		awaitEq("10000|10000", () -> bothTable("authUser3", "getData", 0, 10));

		auth.deleteUserTableServices(K, "authT3", codes);
		assertEquals(0L, sql("select count(*) from user_table where user_id='authT3'"));
		// With no table grant left, getData is expected to return 50010.
		awaitEq("50010|50010", () -> bothTable("authUser3", "getData", 0, 10));
	}

	@Test
	public void checksUnderEachLevel() throws Exception {
		auth.addUser(K, "authT4", "authUser4", "pw", "丁");
		UserMethod notYet = new UserMethod("authProbe", "ping");
		// A grant that starts in a far-future year.
		notYet.startDate = "2999-01-01 00:00:00";
		UserMethod over = new UserMethod("authProbe", "pong");
		// A grant that ended in a past year.
		over.endDate = "2000-01-01 00:00:00";
		auth.addUserMethods(K, "authT4", Arrays.asList(notYet, over));
		// Awaiting the remote result also shows that the grants have reached the other node before
		// the next assertions run.
		awaitEq("50007", () -> from(REMOTE, "authUser4", null, 0, "authProbe", "pong"));
		assertEquals("50006|50006", both("authUser4"));
		// A table call with an empty key is expected to return 50009.
		assertEquals("50009", CallTableServiceProxy.callObjs(K, "dataService", "getData", "", 0, 10).getStatus());

		// 本节点依次按各级别验证调用方（另一节点仍为All）
		String[] levels = { "None", "User", "Method", "TableService", "All" };
		// Each row lists four statuses: an unknown key calling ping, authUser4 calling ping (grant
		// not started), authUser4 calling pang (no grant), and authUser4 calling the table service
		// (no table grant).
		String[] expected = {
				"10000,10000,10000,10000", // 不验证
				"50001,10000,10000,10000", // 只验证用户
				"50001,50006,50003,50010", // 验证用户与授权
				"50001,50006,50003,50010",
				"50001,50006,50003,50010" };
		try {
			for (int i = 0; i < levels.length; i++) {
				// authLevelModel is a static field, so it changes only the checks in this JVM; the
				// remote node keeps All.
				RPCParam.authLevelModel = AuthLevelModel.valueOf(levels[i]);
				String got = code(local("authNobody", "authProbe", "ping")) + "," + code(local("authUser4", "authProbe", "ping")) + ","
						+ code(local("authUser4", "authProbe", "pang")) + "," + code(localTable("authUser4", "getData", 0, 10));
				assertEquals(levels[i], expected[i], got);
				// The manager key must succeed at every level.
				assertEquals("10000:t-auth-local", local(K, "authProbe", "ping")); // 管理员
			}
			// 调用方不验证时，服务节点仍验证
			RPCParam.authLevelModel = AuthLevelModel.None;
			Request request = new Request("authNobody", "authProbe", "ping");
			request.setTo("127.0.0.1", REMOTE, 5000);
			// Even with the local level at None, the remote node still rejects the unknown key
			// with 50001.
			assertEquals("50001", CallProxy.call(request).getStatus());
		} finally {
			// The static level is reset to All even after a failed assertion, so other tests in
			// this JVM are not affected.
			RPCParam.authLevelModel = AuthLevelModel.All;
		}
	}
}
