/*
 * Runs a two-node cluster, this JVM on 9520 and a separate process on 9530, with local time-window
 * limiting and global call-count limiting both switched on. A t_param row sets a 61-second window
 * capped at 2 calls. The tests call through either node and expect 10000 on success, 60002 once
 * the local window is full and 60001 once the global count is used up, then read counters back
 * from the database. The last three tests drive LocalLimitCallManager and GloablLimitCallManager
 * directly from eight threads to check that counts stay exact under contention.
 */
package com.dranenex.rpc.limit;

import static com.dranenex.rpc.auth.AuthProbe.TABLE;
import static com.dranenex.rpc.auth.AuthProbe.awaitEq;
import static com.dranenex.rpc.auth.AuthProbe.from;
import static com.dranenex.rpc.auth.AuthProbe.local;
import static com.dranenex.rpc.auth.AuthProbe.localTable;
import static com.dranenex.rpc.auth.AuthProbe.sql;
import static org.junit.Assert.assertEquals;

import com.dranenex.myqdp.rpc.utils.RpcEncryptionUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.TestNodes;
import com.dranenex.rpc.auth.AuthManager;
import com.dranenex.rpc.auth.AuthProbe;
import com.dranenex.rpc.auth.AuthValidateResult;
import com.dranenex.rpc.auth.User;
import com.dranenex.rpc.base.manager.IAuthManager;
import com.dranenex.rpc.call.client.CallProxy;
import com.dranenex.rpc.call.table.entity.UserMethod;
import com.dranenex.rpc.call.table.entity.UserTable;
import com.dranenex.rpc.core.RPCParam;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 本地时间窗口限流与全局调用次数限制，两个节点的集群
 */
public class LimitClusterTest {

	/**
	 * Each node uses its own port plus the next one, as passed to TestNodes.config.
	 */
	private static final int LOCAL = 9520, REMOTE = 9530;
	private static final String K = RPCParam.MANAGER_KEY;
	private static Process remote;
	private static IAuthManager auth;

	@BeforeClass
	public static void start() throws Exception {
		AuthProbe.resetDb();
		// 61秒内最多调用2次（超过60秒的窗口达到上限时通知其他节点）
		sql("delete from t_param where code='61'");
		sql("insert into t_param (code, value, local, type, inner_type) values ('61', '2', 2, '1', '1')");
		// Key-value pairs given unchanged to both node configs, so both nodes enforce the same
		// limits and database sync intervals.
		String[] limits = { "localLimitCall", "true", "gloablLimitCall", "true", "callCountToDBTime", "1",
				"callCountFormDBTime", "5", "minSyncCallCount", "10" };
		// startPair returns the separate process, which stop() ends.
		remote = TestNodes.startPair(TestNodes.config("t-limit-remote", REMOTE, REMOTE + 1, limits), REMOTE,
				TestNodes.config("t-limit-local", LOCAL, LOCAL + 1, limits));
		// Proxy used to create users and grants, which then have to spread to the other node.
		auth = CallProxy.getInstance(K, IAuthManager.class, "authManager");
	}

	@AfterClass
	public static void stop() throws Exception {
		TestNodes.stop(remote);
		sql("delete from t_param where code='61'");
		AuthProbe.resetDb();
	}

	/** 由本节点调用方发往另一节点处理 */
	private static String onRemote(String user, String table, String service, String method, Object... args) {
		// The caller is this node and the call is sent to the other node on REMOTE.
		return new AuthProbe().call(user, table, REMOTE, service, method, args);
	}

	/** 由另一节点的调用方发往本节点处理 */
	private static String onLocal(String user, String table, String service, String method, Object... args) {
		// The call starts on the REMOTE node and is sent to LOCAL.
		return from(REMOTE, user, table, LOCAL, service, method, args);
	}

	/**
	 * 添加用户及不限本地流量、带全局调用次数的方法和表授权
	 */
	private static void grantCounts(String personId, String userName, String name, long methodMax, long tableMax) throws Exception {
		auth.addUser(K, personId, userName, "pw", name);
		UserMethod method = new UserMethod("authProbe", "ping");
		method.maxCount = methodMax;
		method.limit_ = -99;
		UserTable table = new UserTable(TABLE);
		table.maxCount = tableMax;
		table.limit_ = -99;
		auth.addUserMethods(K, personId, Arrays.asList(method));
		auth.addUserTableServices(K, personId, Arrays.asList(table));
	}

	/**
	 * Polls the remote node's log for up to 10 seconds until it records setting the key to 2, the
	 * window cap.
	 */
	private static void awaitRemoteCleared(String key) throws Exception {
		TestNodes.await(() -> new String(Files.readAllBytes(Paths.get("target/test-nodes/t-limit-remote.log")), "UTF-8")
				.contains("本地进行设置" + key + "为2"), 10000);
	}

	@Test
	public void localTimeWindow() throws Exception {
		auth.addUser(K, "authT5", "authUser5", "pw", "戊");
		auth.addUserMethods(K, "authT5", Arrays.asList(new UserMethod("authProbe", "ping")));
		auth.addUserTableServiceCodes(K, "authT5", Arrays.asList(TABLE));
		String user = RpcEncryptionUtils.enc("authUser5");

		// 另一节点上先调用一次（授权到达后计数为1），本节点调用两次达到上限，第三次超限
		awaitEq("10000:t-limit-remote", () -> from(REMOTE, "authUser5", null, 0, "authProbe", "ping"));
		assertEquals("10000:t-limit-local", local("authUser5", "authProbe", "ping"));
		assertEquals("10000:t-limit-local", local("authUser5", "authProbe", "ping"));
		assertEquals("60002", local("authUser5", "authProbe", "ping"));
		// 达到上限时已通知另一节点把计数设为上限，另一节点的下一次调用也超限
		awaitRemoteCleared(user + "|authProbe|ping|61");
		// The remote node has made only one call, yet it is refused because the notice raised its
		// count to the cap.
		assertEquals("60002", from(REMOTE, "authUser5", null, 0, "authProbe", "ping"));

		// Only the first five characters are compared, because a successful data call returns more
		// than the status.
		awaitEq("10000", () -> from(REMOTE, "authUser5", TABLE, 0, "dataService", "getData", 0, 10).substring(0, 5));
		assertEquals("10000", localTable("authUser5", "getData", 0, 10).substring(0, 5));
		assertEquals("10000", localTable("authUser5", "getData", 0, 10).substring(0, 5));
		assertEquals("60002", localTable("authUser5", "getData", 0, 10));
		awaitRemoteCleared(user + "|" + TABLE + "|61");
		assertEquals("60002", from(REMOTE, "authUser5", TABLE, 0, "dataService", "getData", 0, 10));
	}

	@Test
	public void globalCountOverTheCluster() throws Exception {
		// The method may be called 2 times in all and the table 12 times, across both nodes.
		grantCounts("authT6", "authUser6", "己", 2, 12);

		// 两个节点各处理一次后达到上限2次
		awaitEq("10000:t-limit-remote", () -> onRemote("authUser6", null, "authProbe", "ping"));
		assertEquals("10000:t-limit-local", onLocal("authUser6", null, "authProbe", "ping"));
		// After one call on each node the shared count is 2, so both nodes now refuse with 60001;
		// the database value of 2 shows the count was shared.
		assertEquals("60001", onRemote("authUser6", null, "authProbe", "ping"));
		assertEquals("60001", onLocal("authUser6", null, "authProbe", "ping"));
		assertEquals(2, sql("select call_count from user_method where user_id='authT6'"));

		// 表服务监控的最小同步数（100）大于可用次数：每次调用直接计入数据库
		awaitEq("10000", () -> onRemote("authUser6", TABLE, "dataService", "getData", 0, 10).substring(0, 5));
		assertEquals(1, sql("select call_count from user_table where user_id='authT6'"));
		// Trace: i from 1 to 11 sends odd i to the local node and even i to the remote node; 11
		// calls plus the first one make 12, the table cap.
		for (int i = 1; i < 12; i++) {
			String r = i % 2 == 0 ? onRemote("authUser6", TABLE, "dataService", "getData", 0, 10) : onLocal("authUser6", TABLE, "dataService", "getData", 0, 10);
			assertEquals("10000", r.substring(0, 5));
		}
		assertEquals("60001", onRemote("authUser6", TABLE, "dataService", "getData", 0, 10));
		assertEquals("60001", onLocal("authUser6", TABLE, "dataService", "getData", 0, 10));
		assertEquals(12, sql("select call_count from user_table where user_id='authT6'"));
	}

	@Test
	public void countsWrittenToDbAndReadBack() throws Exception {
		// Caps of 100 and 200 are far above what this test uses.
		grantCounts("authT7", "authUser7", "庚", 100, 200);

		// 远离上限时各节点只在内存中计数，定时写入数据库
		awaitEq("10000:t-limit-remote", () -> onRemote("authUser7", null, "authProbe", "ping"));
		assertEquals("10000:t-limit-remote", onRemote("authUser7", null, "authProbe", "ping"));
		assertEquals("10000:t-limit-local", onLocal("authUser7", null, "authProbe", "ping"));
		awaitEq("10000", () -> onRemote("authUser7", TABLE, "dataService", "getData", 0, 10).substring(0, 5));
		assertEquals("10000", onLocal("authUser7", TABLE, "dataService", "getData", 0, 10).substring(0, 5));
		// 3 is the call awaitEq saw succeed plus the two that follow; the table line counts 2 the
		// same way. awaitEq waits for the timed write.
		awaitEq("3/3", () -> sql("select concat(call_count, '/', total_count) from user_method where user_id='authT7'") + "");
		awaitEq("2/2", () -> sql("select concat(call_count, '/', total_count) from user_table where user_id='authT7'") + "");

		// 从数据库读回：本节点的计数包括另一节点的调用
		GloablLimitCallManager.selectMethodTime();
		GloablLimitCallManager.selectTableTime();
		assertEquals(3, AuthManager.getUserMethodMap("authT7").get("authProbe:ping").callCount);
		assertEquals(2, AuthManager.getUserTable("authT7", TABLE).callCount);
	}

	/**
	 * Unlike Runnable, this lets the task throw checked exceptions.
	 */
	private interface Task {
		void run() throws Exception;
	}

	/** n个线程同时执行task，返回没有抛出CustomException（未被限流）的个数 */
	private static int concurrently(int n, Task task) throws Exception {
		// The barrier releases all n tasks together. Each task returns 1 if it finishes and 0 on
		// CustomException. Any other exception is rethrown by f.get, and the pool is shut down in
		// every case.
		CyclicBarrier barrier = new CyclicBarrier(n);
		ExecutorService pool = Executors.newFixedThreadPool(n);
		int passed = 0;
		try {
			for (Future<Integer> f : pool.invokeAll(Collections.nCopies(n, (Callable<Integer>) () -> {
				barrier.await();
				try {
					task.run();
					return 1;
				} catch (CustomException e) {
					return 0;
				}
			}))) {
				passed += f.get();
			}
		} finally {
			pool.shutdown();
		}
		return passed;
	}

	/** 本地授权对象（不经授权管理），库中有对应的授权行 */
	private static UserMethod method(String userId, long max, int dbCount) throws Exception {
		// Builds the grant directly, without the auth manager, and inserts a matching row whose
		// call_count stands for calls already made on other nodes.
		UserMethod method = new UserMethod("authProbe", "ping");
		method.id.userId = userId;
		method.maxCount = max;
		sql("insert into user_method (user_id, service, method, max_count, call_count) values (?, 'authProbe', 'ping', ?, ?)", userId, max, dbCount);
		return method;
	}

	private static UserTable table(String userId, long max, int dbCount) throws Exception {
		UserTable table = new UserTable(TABLE);
		table.id.userId = userId;
		table.maxCount = max;
		sql("insert into user_table (user_id, service_code, max_count, call_count) values (?, ?, ?, ?)", userId, TABLE, max, dbCount);
		return table;
	}

	@Test
	public void localTimeWindowUnderConcurrentCalls() throws Exception {
		User user = new User("authT8", "authUser8", "pw", "辛", "启用");
		UserMethod method = new UserMethod("authProbe", "ping");
		UserTable table = new UserTable(TABLE);
		// 61秒内的上限临时改为500000：同一用户对同一方法（表）8个线程同时连续校验到被限流，只放行500000次
		LocalLimitCallManager.putTimeCallMaxCount(61, 500000);
		try {
			AtomicLong methodPassed = new AtomicLong(), tablePassed = new AtomicLong();
			// Each task loops until validation throws, so concurrently returns 0 here; the
			// AtomicLong counts the calls that passed.
			concurrently(8, () -> {
				while (true) {
					LocalLimitCallManager.validateUserMethod(user, method);
					methodPassed.incrementAndGet();
				}
			});
			concurrently(8, () -> {
				while (true) {
					LocalLimitCallManager.validateUserTable(user, table);
					tablePassed.incrementAndGet();
				}
			});
			assertEquals(500000, methodPassed.get());
			assertEquals(500000, tablePassed.get());
		} finally {
			// Puts back the cap of 2 that the other tests and the t_param row expect.
			LocalLimitCallManager.putTimeCallMaxCount(61, 2);
		}
	}

	@Test
	public void gateUnderConcurrentCalls() throws Exception {
		User user = new User("authT9", "authUser9", "pw", "壬", "启用");
		// 上限5次，库中已有其他节点的3次：走入库接口时8个并发请求只放行2个
		UserMethod method = method("authT9", 5, 3);
		UserTable table = table("authT9", 5, 3);
		// Trace: cap 5 minus 3 already in the database leaves 2, so 2 of the 8 concurrent requests
		// pass and the stored count reaches 5.
		assertEquals(2, concurrently(8, () -> GloablLimitCallManager.validate(new AuthValidateResult(user, method), new Boolean[] { false, false })));
		assertEquals(2, concurrently(8, () -> GloablLimitCallManager.validate(new AuthValidateResult(user, table), new Boolean[] { false, false })));
		assertEquals(5, sql("select call_count from user_method where user_id='authT9'"));
		assertEquals(5, sql("select call_count from user_table where user_id='authT9'"));
	}

	@Test
	public void countsUnderConcurrentCalls() throws Exception {
		User user = new User("authT10", "authUser10", "pw", "癸", "启用");
		UserMethod method = method("authT10", 100000000, 0);
		UserTable table = table("authT10", 100000000, 0);
		// 远离上限时8个线程连续调用3秒，其间每秒定时写库：内存计数不丢，写库期间新增的次数也写入库中
		AtomicLong calls = new AtomicLong();
		// Deadline about three seconds away, long enough for several timed database writes to
		// happen during the calls.
		long end = System.currentTimeMillis() + 3000;
		concurrently(8, () -> {
			while (System.currentTimeMillis() < end) {
				AuthValidateResult m = new AuthValidateResult(user, method), t = new AuthValidateResult(user, table);
				Boolean[] gm = { false, false }, gt = { false, false };
				GloablLimitCallManager.validate(m, gm);
				GloablLimitCallManager.validate(t, gt);
				// Every validate is paired with a validateEnd on the same result and flag array,
				// so each pass through the loop counts one call per grant.
				GloablLimitCallManager.validateEnd(m, true, gm);
				GloablLimitCallManager.validateEnd(t, true, gt);
				calls.incrementAndGet();
			}
		});
		// The in-memory count must equal the number of loops exactly; a lost update would leave it
		// lower.
		assertEquals(calls.get(), method.callCount);
		assertEquals(calls.get(), table.callCount);
		// Polls because the database copy is written on a timer; call_count and total_count must
		// both reach the full total.
		awaitEq(calls + "/" + calls, () -> sql("select concat(call_count, '/', total_count) from user_method where user_id='authT10'") + "");
		awaitEq(calls + "/" + calls, () -> sql("select concat(call_count, '/', total_count) from user_table where user_id='authT10'") + "");
	}
}
