/*
 * Static helpers for the RPC layer. They detect a peer reset, build request ids, create a thread
 * pool, and join or split the colon-separated keys used for services, users and tables. They also
 * compare IP strings part by part and split lists into chunks.
 */
package com.dranenex.rpc.utils;

import com.dranenex.rpc.call.CallServerHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 调用相关的工具方法
 */
public class RpcUtils {

	/**
	 * 子请求序号
	 */
	private static final AtomicLong subRequestIndex = new AtomicLong();

	/**
	 * Only static helpers; the private constructor blocks instances.
	 */
	private RpcUtils() {
	}

	/**
	 * 是否为远程主机关闭连接的异常
	 */
	public static boolean isRmtShutDownException(Throwable cause) {
		// Matching is by message text: the cause must be an IOException whose message contains one
		// of the reset phrases. An IOException without a message returns false.
		String message = cause.getMessage();
		return cause instanceof IOException && message != null
				&& (message.contains("Connection reset") || message.contains("远程主机强迫关闭")
						|| message.contains("forcibly closed"));
	}

	/**
	 * 生成子请求ID：只在处理请求的线程内（有父请求ID）生成，否则返回null
	 */
	public static String buildSubRequestId() {
		String parentRequestId = CallServerHandler.getParentThreadRequestId();
		if (parentRequestId == null) {
			return null;
		}
		// One counter is shared by all parent ids, so the suffixes under a single parent need not
		// be consecutive. For example, parent "abc" could get "abc-7" and then "abc-9".
		return parentRequestId + "-" + subRequestIndex.incrementAndGet();
	}

	/**
	 * 生成集群消息的请求ID
	 */
	public static String buildClusterRequestId() {
		// A random UUID with its dashes removed, giving 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * 创建线程池
	 * @param corePoolSize 核心线程数
	 * @param maximumPoolSize 最大线程数
	 */
	public static ThreadPoolExecutor getThreadPoolExectutor(int corePoolSize, int maximumPoolSize) {
		// Idle threads above the core count end after 600 seconds. The queue holds 500 tasks.
		// ThreadPoolExecutor adds threads beyond the core count only when that queue is full. Once
		// both the queue and maximumPoolSize are used up, the default AbortPolicy throws
		// RejectedExecutionException.
		return new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 600, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(500));
	}

	/**
	 * 组合服务名和方法名：service:method
	 */
	public static String composeServiceMethod(String service, String method) {
		return service + ":" + method;
	}

	/**
	 * 拆分service:method为[service, method]
	 */
	public static String[] spltServiceMethod(String serviceMethod) {
		// A limit of 2 splits only at the first colon. "a:b:c" gives ["a", "b:c"], and a string
		// without a colon gives a one-element array.
		return serviceMethod.split(":", 2);
	}

	/**
	 * 组合用户、服务名和方法名：userId:service:method
	 */
	public static String composeUserServiceMethod(String userId, String service, String method) {
		return userId + ":" + service + ":" + method;
	}

	/**
	 * 组合用户和表服务编码：userId:serviceCode
	 */
	public static String composeUserServiceCode(String userId, String serviceCode) {
		return userId + ":" + serviceCode;
	}

	/**
	 * 表服务监控的ID：clusterAddr:method:code
	 */
	public static String getTableId(String clusterAddr, String method, String code) {
		return clusterAddr + ":" + method + ":" + code;
	}

	/**
	 * 按ip各段的数值比较，ip1大于ip2时返回true
	 */
	public static boolean compartToIp(String ip1, String ip2) {
		// The dot is escaped because split takes a regular expression.
		String[] s1 = ip1.split("\\.");
		String[] s2 = ip2.split("\\.");
		try {
			for (int i = 0; i < s1.length && i < s2.length; i++) {
				int n1 = Integer.parseInt(s1[i]);
				int n2 = Integer.parseInt(s2[i]);
				if (n1 != n2) {
					return n1 > n2;
				}
			}
			// All shared parts are equal, so the longer string counts as greater. Equal addresses
			// return false.
			return s1.length > s2.length;
		} catch (NumberFormatException e) {
			// 非ip格式时按字符串比较
			return ip1.compareTo(ip2) > 0;
		}
	}

	/**
	 * 把列表按指定大小拆分成多个小列表
	 */
	public static <T> List<List<T>> splitList(List<T> list, int size) {
		List<List<T>> lists = new ArrayList<>();
		for (int i = 0; i < list.size(); i += size) {
			// Each chunk is copied into a new ArrayList, so it does not stay a view of the input.
			// Five elements with size 2 give chunks of 2, 2 and 1. An empty list gives an empty
			// result.
			lists.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
		}
		return lists;
	}
}
