/*
 * Test helper for running cluster nodes. config copies node-config.properties with per-node
 * overrides into target/test-nodes. startLocal starts a node inside this JVM. startProcess starts
 * a node in a child JVM whose class path begins with a RemoteEcho class compiled at runtime, so
 * only that process has remoteEcho. startPair combines the two and waits until this JVM's cluster
 * view lists the child. await is the polling loop behind every wait.
 */
package com.dranenex.rpc;

import com.dranenex.rpc.cluster.ClusterManager;
import com.dranenex.rpc.encrypt.NodeEncrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.tools.ToolProvider;

/**
 * 测试辅助：按 node-config.properties 生成节点配置，在本JVM或独立JVM中启动节点
 */
public class TestNodes {

	/**
	 * Every generated config, log, source and class file goes under this directory.
	 */
	private static final File DIR = new File("target/test-nodes");

	/** 只有独立JVM节点才有的服务类所在目录 */
	private static File remoteClasses;

	/**
	 * Compiled once into remote-classes. echo returns the node name, add sums two ints, and sleep
	 * delays by the given number of milliseconds.
	 */
	private static final String REMOTE_SERVICE = "package remote;\n"
			+ "@com.dranenex.reflect.annotation.RpcClass(\"remoteEcho\")\n"
			+ "public class RemoteEcho {\n"
			+ "  public String echo(String s) { return com.dranenex.rpc.core.RPCParam.getName() + \":\" + s; }\n"
			+ "  public int add(int a, int b) { return a + b; }\n"
			+ "  public String sleep(int ms) throws Exception { Thread.sleep(ms); return \"done\"; }\n"
			+ "}\n";

	/**
	 * 生成节点配置文件，kv为覆盖的参数（键、值交替）
	 */
	public static String config(String name, int clusterPort, int callPort, String... kv) throws Exception {
		Properties p = new Properties();
		// The base config is read as UTF-8 from the working directory, so tests must run from the
		// directory that holds node-config.properties.
		try (InputStreamReader in = new InputStreamReader(new FileInputStream("node-config.properties"), StandardCharsets.UTF_8)) {
			p.load(in);
		}
		p.setProperty("name", name);
		p.setProperty("host", "127.0.0.1");
		p.setProperty("clusterPort", String.valueOf(clusterPort));
		p.setProperty("callPort", String.valueOf(callPort));
		// The value is written as the string "2" into the node config.
		p.setProperty("clusterUpdateTime", "2");
		// 测试机启动多个JVM时cpu常满，负载阈值放开
		p.setProperty("cpuGate", "101");
		// kv holds key and value pairs in turn and must have even length; a trailing key without a
		// value throws ArrayIndexOutOfBoundsException. Later pairs override the fixed settings
		// above.
		for (int i = 0; i < kv.length; i += 2) {
			p.setProperty(kv[i], kv[i + 1]);
		}
		DIR.mkdirs();
		File f = new File(DIR, name + ".properties");
		try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
			p.store(out, null);
		}
		// Returns the relative path of the file; startProcess derives the log file name from it.
		return f.getPath();
	}

	/**
	 * 在本JVM中启动节点
	 */
	public static void startLocal(String cfg) throws Exception {
		NodeEncrypt.startByPath(cfg);
	}

	/**
	 * 在独立JVM中启动节点（含只有它才有的服务 remoteEcho），等到调用端口可连；jvmArgs为附加的JVM参数
	 */
	public static Process startProcess(String cfg, int callPort, String... jvmArgs) throws Exception {
		// Fails fast when something already answers on the call port, so a leftover node is not
		// mistaken for the new one.
		if (isListening(callPort)) {
			throw new IllegalStateException("端口" + callPort + "已被占用（上次测试残留的节点？）");
		}
		List<String> cmd = new ArrayList<>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.addAll(Arrays.asList(jvmArgs));
		cmd.add("-cp");
		// The compiled RemoteEcho directory comes first. The surefire test class path is preferred
		// when it is set.
		cmd.add(remoteClasses() + File.pathSeparator
				+ System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		cmd.add(NodeEncrypt.class.getName());
		cmd.add(cfg);
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(new File(cfg.replace(".properties", ".log"))).start();
		// The hook kills the child when this JVM exits, even if stop is never called.
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		// If the child exits while waiting, this throws at once instead of polling for the full 60
		// seconds.
		await(() -> {
			if (!process.isAlive()) {
				throw new IllegalStateException("节点启动失败：" + cfg);
			}
			return isListening(callPort);
		}, 60000);
		return process;
	}

	/**
	 * 启动两节点集群：remoteCfg的节点在独立JVM中（调用端口为集群端口remotePort+1），localCfg的节点在本JVM中，等到本节点看到对方
	 */
	public static Process startPair(String remoteCfg, int remotePort, String localCfg, String... jvmArgs) throws Exception {
		// The remote node is started and listening on its call port before the local node is
		// started.
		Process process = startProcess(remoteCfg, remotePort + 1, jvmArgs);
		startLocal(localCfg);
		await(() -> ClusterManager.getServerInfos().containsKey("127.0.0.1:" + remotePort), 30000);
		return process;
	}

	private static boolean isListening(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * synchronized with a null check, so the class is compiled at most once per JVM even when
	 * several test classes start processes.
	 */
	private static synchronized String remoteClasses() throws Exception {
		if (remoteClasses == null) {
			remoteClasses = new File(DIR, "remote-classes");
			compile("remote.RemoteEcho", REMOTE_SERVICE, remoteClasses);
		}
		return remoteClasses.getPath();
	}

	/**
	 * 编译一个类到目录classes
	 */
	public static void compile(String className, String source, File classes) throws Exception {
		File src = new File(DIR, "src/" + className.replace('.', '/') + ".java");
		src.getParentFile().mkdirs();
		classes.mkdirs();
		Files.write(src.toPath(), source.getBytes(StandardCharsets.UTF_8));
		// -parameters keeps the method parameter names in the class file. The test class path lets
		// the source resolve RpcClass and RPCParam. A non-zero return code from javac means the
		// compile failed.
		int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-parameters", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "-d",
				classes.getPath(), src.getPath());
		if (rc != 0) {
			throw new IllegalStateException("编译 " + className + " 失败");
		}
	}

	/**
	 * 等待条件成立
	 */
	public static void await(Callable<Boolean> condition, long timeout) throws Exception {
		// The condition is always checked at least once and then every 200 ms. When the deadline
		// has passed it throws AssertionError. An exception from the condition itself is passed
		// straight to the caller.
		long end = System.currentTimeMillis() + timeout;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("等待超时");
			}
			Thread.sleep(200);
		}
	}

	public static void stop(Process process) throws Exception {
		// A null process is ignored. waitFor blocks until the child has ended, so it is gone
		// before the next test class starts its own nodes.
		if (process != null) {
			process.destroy();
			process.waitFor();
		}
	}
}
