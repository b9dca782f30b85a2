package com.dranenex.rpc.node;

import static org.junit.Assert.assertEquals;

import com.dranenex.rpc.TestNodes;
import com.dranenex.rpc.call.client.CallProxy;
import com.dranenex.rpc.core.RPCParam;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 热部署：放入服务端节点热部署目录的服务类，一个周期（30秒）内可以从另一节点调用，替换后由新版本应答
 */
public class HotswapTest {

	/** 每次运行用新的热部署目录 */
	private static final File HOT = new File("target/test-nodes/hotswap-" + System.currentTimeMillis());

	private static Process server;

	@BeforeClass
	public static void start() throws Exception {
		new File(HOT, "hot").mkdirs();
		server = TestNodes.startPair(TestNodes.config("t-hot-server", 9810, 9811), 9810,
				TestNodes.config("t-hot-caller", 9800, 9801), "-Dhotswap.path=" + HOT.getAbsolutePath());
	}

	@AfterClass
	public static void stop() throws Exception {
		TestNodes.stop(server);
	}

	@Test
	public void droppedServiceIsCalledAndReplaced() throws Exception {
		assertEquals("30023", CallProxy.callObjs(RPCParam.MANAGER_KEY, "hotEcho", "echo", "x").getStatus());
		deploy("v1");
		TestNodes.await(() -> "v1:x".equals(CallProxy.callObjs(RPCParam.MANAGER_KEY, "hotEcho", "echo", "x").getResult()), 40000);
		deploy("v2");
		TestNodes.await(() -> "v2:x".equals(CallProxy.callObjs(RPCParam.MANAGER_KEY, "hotEcho", "echo", "x").getResult()), 40000);
	}

	/**
	 * 编译一个版本的服务类，移入热部署目录
	 */
	private static void deploy(String version) throws Exception {
		File classes = new File("target/test-nodes/hot-" + version);
		TestNodes.compile("hot.HotEcho", "package hot;\n@com.dranenex.reflect.annotation.RpcClass(\"hotEcho\")\n"
				+ "public class HotEcho {\n  public String echo(String s) { return \"" + version + ":\" + s; }\n}\n", classes);
		Files.move(new File(classes, "hot/HotEcho.class").toPath(), new File(HOT, "hot/HotEcho.class").toPath(),
				StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}
}
