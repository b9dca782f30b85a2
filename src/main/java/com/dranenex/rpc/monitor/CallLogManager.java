/*
 * Records calls asynchronously: addCallLog filters by the configured level and puts one 13-element
 * row on an unbounded queue, and the daemon thread from start takes rows in batches and inserts
 * them with native SQL through RPCDBManager. Row order must match the insert's column list, with
 * the raw result at index 12 turned into text on the writer thread.
 */
package com.dranenex.rpc.monitor;

import com.dranenex.json.utils.JsonUtil;
import com.dranenex.rpc.auth.RPCDBManager;
import com.dranenex.rpc.call.client.Response;
import com.dranenex.rpc.call.core.RpcRequest;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.core.SystemCodeManager;
import com.dranenex.rpc.db.DBexecuteVoid;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * 调用日志：按callLogLevel记录每次调用，由单独线程写入t_monitor_call_log
 */
public class CallLogManager {

	/**
	 * 待写入的调用日志（按表字段顺序）
	 */
	private static final LinkedBlockingQueue<Object[]> callLogQueue = new LinkedBlockingQueue<Object[]>();

	/**
	 * 启动写日志线程
	 */
	public static void start() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						final List<Object[]> logs = new ArrayList<Object[]>();
						// take blocks until a row arrives, then drainTo adds up to 200 more, so a
						// batch holds 1 to 201 rows.
						logs.add(callLogQueue.take());
						callLogQueue.drainTo(logs, 200);
						for (Object[] log : logs) {
							// Converting here keeps the JSON work off the thread that made the
							// call.
							log[12] = toText(log[12]);
						}
						RPCDBManager.execute(new DBexecuteVoid() {
							@Override
							public void execute(EntityManager em) {
								for (Object[] log : logs) {
									Query query = em.createNativeQuery("insert into t_monitor_call_log (request_id,service_name,method_name,sender,receiver,receiver_cpu,receiver_mac,start_time,end_time,use_time,status,error,result) values(?,?,?,?,?,?,?,?,?,?,?,?,?)");
									for (int i = 0; i < log.length; i++) {
										query.setParameter(i + 1, log[i]);
									}
									query.executeUpdate();
								}
							}
						});
					} catch (Throwable e) {
						// Catching Throwable keeps the loop running; rows of the failed batch are
						// not put back on the queue.
						e.printStackTrace();
					}
				}
			}
		}, "CallLogManager");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * 记录远程调用日志
	 */
	public static void addCallLog(RpcRequest rpcRequest, long localStartTime, String receiverCpu, String receiverMac,
			String receiver, String error, Response response) {
		// total is the time from localStartTime to now, e.g. a call started 250 ms ago logs 250.
		addCallLog(rpcRequest, localStartTime, receiverCpu, receiverMac, receiver, error,
				System.currentTimeMillis() - localStartTime, response);
	}

	/**
	 * 记录调用日志（total为调用耗时）
	 */
	public static void addCallLog(RpcRequest rpcRequest, long localStartTime, String receiverCpu, String receiverMac,
			String receiver, String error, long total, Response response) {
		CallLogLevel level = RPCParam.getCallLogLevel();
		if (level == CallLogLevel.No) {
			return;
		}
		// A non-success response with no explicit error supplies its own error text.
		if (error == null && response != null && !SystemCodeManager.OperSuccess.equals(response.getStatus())) {
			error = response.getError();
		}
		boolean fail = error != null || (response != null && !SystemCodeManager.OperSuccess.equals(response.getStatus()));
		// Level Error drops successful calls; any level other than No and Error logs every call.
		if (level == CallLogLevel.Error && !fail) {
			return;
		}
		// 时间以字符串写入，保留毫秒
		callLogQueue.add(new Object[] { rpcRequest.getRequestId(), rpcRequest.getServiceName(),
				rpcRequest.getMethodName(), rpcRequest.getClientAddr(), receiver, receiverCpu, receiverMac,
				new Timestamp(localStartTime).toString(), new Timestamp(localStartTime + total).toString(), total, fail ? "失败" : "成功",
				cut(error), response == null ? null : response.getResult() });
	}

	/**
	 * 调用结果转为文本
	 */
	private static String toText(Object result) {
		// null stays null and strings skip JSON conversion; other objects fall back to
		// String.valueOf when JSON conversion throws.
		if (result == null || result instanceof String) {
			return cut((String) result);
		}
		try {
			return cut(JsonUtil.objecte2JsonString(result));
		} catch (Exception e) {
			return cut(String.valueOf(result));
		}
	}

	/**
	 * 截断到TEXT字段可容纳的长度
	 */
	private static String cut(String text) {
		// Length counts Java chars, e.g. a 20000-char text keeps its first 16000.
		return text != null && text.length() > 16000 ? text.substring(0, 16000) : text;
	}
}
