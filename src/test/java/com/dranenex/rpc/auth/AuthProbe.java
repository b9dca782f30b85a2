/*
 * Test helper that is both a service and a utility. Loaded on both nodes as authProbe, its ping,
 * pong and pang return the node name. Its call method lets one node make a call under any key and
 * returns the status in text form. Static helpers call it in this JVM or, through the manager key,
 * on another node. They also wait for asynchronous results and read and write the database
 * directly over JDBC.
 */
package com.dranenex.rpc.auth;

import static org.junit.Assert.assertEquals;

import com.dranenex.reflect.annotation.RpcClass;
import com.dranenex.rpc.TestNodes;
import com.dranenex.rpc.call.client.CallProxy;
import com.dranenex.rpc.call.client.CallTableServiceProxy;
import com.dranenex.rpc.call.client.Request;
import com.dranenex.rpc.call.client.Response;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.db.DBManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;

/**
 * 测试辅助：两个节点都装载的服务 authProbe，call 在所在节点上以指定账号发起调用（port>0时发往该节点）；JDBC读写数据库
 */
@RpcClass("authProbe")
public class AuthProbe {

	/**
	 * The table service code created by resetDb and granted in the table tests.
	 */
	public static final String TABLE = "authT_param";

	public String ping() {
		return RPCParam.getName();
	}

	public String pong() {
		return RPCParam.getName();
	}

	public String pang() {
		return RPCParam.getName();
	}

	/** 返回状态码，成功时为 10000:结果 */
	public String call(String key, String table, int port, String service, String method, Object[] args) {
		// For table calls the table code becomes the first argument. For example, getData with (0,
		// 10) becomes (TABLE, 0, 10).
		Object[] values = args;
		if (table != null) {
			values = new Object[args.length + 1];
			values[0] = table;
			System.arraycopy(args, 0, values, 1, args.length);
		}
		Request request = new Request(key, service, method, values);
		request.setTableServiceCode(table);
		if (port > 0) {
			// Fixes the target to the node whose cluster port is given, with a 5000 ms limit. With
			// port 0 the proxy chooses the node.
			request.setTo("127.0.0.1", port, 5000);
		}
		Response r = table == null ? CallProxy.call(request) : CallTableServiceProxy.call(request);
		// Success gives "10000:" plus the result; any other outcome gives only the status, so
		// callers can compare short strings.
		return "10000".equals(r.getStatus()) ? r.getStatus() + ":" + r.getResult() : r.getStatus();
	}

	/** 在本JVM的节点上调用 */
	public static String local(String key, String service, String method, Object... args) {
		return new AuthProbe().call(key, null, 0, service, method, args);
	}

	public static String localTable(String key, String method, Object... args) {
		return new AuthProbe().call(key, TABLE, 0, "dataService", method, args);
	}

	/** 由集群端口为 node 的节点上的调用方发起（管理员调用该节点的 authProbe.call），port>0 时再发往该端口的节点 */
	public static String from(int node, String key, String table, int port, String service, String method, Object... args) {
		// args is passed as one Object[] value, the sixth parameter of call. The manager key is
		// used only for this outer call; key is used for the inner call.
		Request request = new Request(RPCParam.MANAGER_KEY, "authProbe", "call", key, table, port, service, method, args);
		// The 8000 ms limit is longer than the inner call's 5000 ms, so an inner timeout is still
		// reported as an inner status.
		request.setTo("127.0.0.1", node, 8000);
		Response r = CallProxy.call(request);
		// A failure of the outer call is prefixed with "outer" and includes the error, so it
		// cannot be mistaken for an inner status.
		return "10000".equals(r.getStatus()) ? (String) r.getResult() : "outer " + r.getStatus() + r.getError();
	}

	/** 等到结果为 expected（通知是异步发往另一节点的），超时则按最后的结果断言 */
	public static void awaitEq(String expected, Callable<String> actual) throws Exception {
		try {
			// Polls for up to 10 seconds.
			TestNodes.await(() -> expected.equals(actual.call()), 10000);
		} catch (AssertionError e) {
			// On timeout the value is read once more and asserted, so the failure message shows
			// the actual value instead of a bare timeout.
			assertEquals(expected, actual.call());
		}
	}

	public static Object sql(String sql, Object... params) throws Exception {
		try (Connection c = DriverManager.getConnection(DBManager.getDBUrl(), DBManager.getDBUser(), DBManager.getDBPass());
				PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				st.setObject(i + 1, params[i]);
			}
			// The check is case-sensitive. Anything not starting with lower-case "select" runs as
			// an update and returns the row count.
			if (!sql.startsWith("select")) {
				return st.executeUpdate();
			}
			try (ResultSet rs = st.executeQuery()) {
				// Returns only the first column of the first row, or null when there are no rows.
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	/** 清除 authT 开头的用户、授权及表服务，再建表服务 authT_param */
	public static void resetDb() throws Exception {
		sql("delete from t_user where id like 'authT%'");
		sql("delete from user_method where user_id like 'authT%'");
		sql("delete from user_table where user_id like 'authT%'");
		// Field rows are deleted before their table meta row, then both are inserted again. This
		// gives the table service TABLE a fixed state that maps to t_param with the fields code
		// and value.
		sql("delete from t_field_meta where table_service_meta_id='authTm'");
		sql("delete from t_table_meta where id='authTm'");
		sql("delete from t_monitor_table where table_service_code=?", TABLE);
		sql("insert into t_table_meta (id, code, table_name, connect_id) values ('authTm', ?, 't_param', 'dranenex.rpc')", TABLE);
		sql("insert into t_field_meta (id, table_service_meta_id, en_name, name, type, sort) values "
				+ "('authTf1', 'authTm', 'code', 'code', 'varchar', 1), ('authTf2', 'authTm', 'value', 'value', 'varchar', 2)");
	}
}
