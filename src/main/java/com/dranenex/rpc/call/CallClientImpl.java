/*
 * Sends RpcRequests to remote nodes over Netty channels cached per host:port address, and either
 * waits for their replies or registers for them. Before sending, a synchronous call puts an
 * RpcFuture in callSyncMap under its request id and then waits on it. An asynchronous call stores
 * its callback in callAsyncCallbackMap, or, with no callback, tells the server not to send a
 * result. Both maps are exposed through getters for lookup by request id. sendCall picks nodes by
 * random load balancing and moves to another node only when a send fails; sendCallDirect targets
 * one fixed address.
 */
package com.dranenex.rpc.call;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.meta.MethodMeta;
import com.dranenex.rpc.call.client.AsyncCallback;
import com.dranenex.rpc.call.client.Request;
import com.dranenex.rpc.call.client.Response;
import com.dranenex.rpc.call.core.RpcRequest;
import com.dranenex.rpc.call.core.RpcResponse;
import com.dranenex.rpc.cluster.ClusterManager;
import com.dranenex.rpc.cluster.load.LoadBalancer;
import com.dranenex.rpc.cluster.load.LoadBalancerFactory;
import com.dranenex.rpc.cluster.load.LoadBalancerType;
import com.dranenex.rpc.core.SystemCodeManager;
import com.dranenex.rpc.monitor.CallLogManager;
import com.dranenex.rpc.monitor.LogManager;
import com.dranenex.rpc.node.ServerInfo;
import com.dranenex.rpc.utils.AddrChannels;
import com.dranenex.rpc.utils.ChannelWrapper;
import com.dranenex.rpc.utils.RpcFuture;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CallClientImpl {

	/**
	 * 同步
	 */
	private Map<String, RpcFuture<RpcResponse>> callSyncMap = new ConcurrentHashMap<>();
	/**
	 * 异步
	 */
	private Map<String, AsyncCallback> callAsyncCallbackMap = new ConcurrentHashMap<String, AsyncCallback>();

	/**
	 * Static and shared by every instance: twice the processor count of daemon worker threads, so
	 * they do not keep the JVM alive.
	 */
	private static EventLoopGroup group = new NioEventLoopGroup(
			Runtime.getRuntime().availableProcessors() * 2,
			new DefaultThreadFactory("NettyClientWorker", true));

	// Cache Connection
	public ConcurrentHashMap<String, AddrChannels> channelTables = new ConcurrentHashMap<>();

	public void start() {
	}

	/**
	 * A send failure returns an error Response from CailSendFail rather than throwing, unlike
	 * sendCall.
	 */
	public Response sendCallDirect(RpcRequest rpcRequest, String receiverCpu,String receiverMac) throws CustomException {
		boolean suceess = false;
		long localStartTime = System.currentTimeMillis();

		String requestId = rpcRequest.getRequestId();
		boolean sync = rpcRequest.isSync();
		RpcFuture<RpcResponse> future = null;
		if (sync) {
			future = new RpcFuture<>(requestId,rpcRequest.getTimeOut());
			callSyncMap.put(requestId, future);
		} else {
			AsyncCallback callback = rpcRequest.getAsyncCallback();
			if (callback != null) {
				//回调保存
				callAsyncCallbackMap.put(requestId, callback);
			}else
			//没有回调时服务端不返回结果
				rpcRequest.setServerSendResult(false);
		}

		// 远程调用
		String addr = rpcRequest.getToHost() + ":"
				+ rpcRequest.getToPort();

		// 传输数据
		suceess = send(addr, rpcRequest);
		if (!suceess) {
			Print.error("【调用】" + addr + "发送失败");
			CallLogManager.addCallLog(rpcRequest, localStartTime,
					receiverCpu, receiverMac, addr,
					"发送失败", null);
			return SystemCodeManager.CailSendFail(addr);
		} else {
			// A non-null future means the call was synchronous, so the reply is awaited here. A
			// null result is reported as a timeout together with the request's timeout value.
			if (future != null) { // 同步
				RpcResponse response = future.get();
				if (response == null) {
					LogManager.callLog(rpcRequest, addr,
							"调用超时,发送取消任务");

					CallLogManager.addCallLog(rpcRequest, localStartTime,
							receiverCpu, receiverMac, addr,
							"调用超时", null);
					return SystemCodeManager.CailTimeOut(
							rpcRequest.getServiceName(),
							rpcRequest.getMethodName(),
							rpcRequest.getTimeOut());
				}

				CallLogManager.addCallLog(rpcRequest, localStartTime,
						receiverCpu, receiverMac, addr, response.getError(),
						response);
				return response.toResponse();
			}
			// 添加本地调用日志
			CallLogManager.addCallLog(rpcRequest, localStartTime,
					receiverCpu, receiverMac, addr,null, null);
			Print.info("【调用】异步调用发送请求成功:");
			// Asynchronous sends return at once with a placeholder Response carrying only the
			// request id.
			return new Response(requestId, "异步调用");
		}
	}

	/**
	 * serverInfoMap is changed in place: each node whose send fails is removed, so the caller's
	 * map loses every failed node.
	 */
	public Response sendCall(Request req,
			Map<ServerInfo, MethodMeta> serverInfoMap) throws CustomException {
		boolean suceess = false;

		RpcRequest rpcRequest = new RpcRequest(req);
		String requestId = rpcRequest.getRequestId();
		boolean sync = rpcRequest.isSync();
		RpcFuture<RpcResponse> future = null;
		if (sync) {
			future = new RpcFuture<>(requestId, rpcRequest.getTimeOut());
			callSyncMap.put(requestId, future);
		} else {
			AsyncCallback callback = rpcRequest.getAsyncCallback();
			if (callback != null) {
				//回调保存
				callAsyncCallbackMap.put(requestId, callback);
			}else
			//没有回调时服务端不返回结果
				rpcRequest.setServerSendResult(false);
		}

		// 远程调用
		ArrayList<ServerInfo> serversList = new ArrayList<>();
		
		// 直到调用成功或者没有可用节点为止
		LoadBalancerType loadBalancerType = LoadBalancerType.RANDOM;
		// The loop repeats only on send failures. With nodes A and B, if no channel can be
		// obtained for A, then A is dropped and B is tried. A timeout or a reply from a node ends
		// the call without trying others. An empty map at the start goes straight to CailFail.
		while (!suceess && !serverInfoMap.isEmpty()) {
			ServerInfo tempNode = selectNode(serverInfoMap,
					loadBalancerType, serversList);
			// A null pick throws CailNoServer after printing every known cluster node.
			if (tempNode == null) {
				for (ServerInfo serverInfo : ClusterManager.getServerInfos().values()) {
					serverInfo.printlnInfo();
				}
				// 跳出循环
				throw SystemCodeManager.CailNoServer(req.getServiceName(), req.getMethodName());
			}

			MethodMeta methodMeta=serverInfoMap.get(tempNode);
			
			long localStartTime = System.currentTimeMillis();
			String address=tempNode.getCallAddr();

			// 传输数据
			suceess = send(address, rpcRequest);
			if (!suceess) {
				Print.error("【调用】" + address + "发起调用请求失败");
				// 从列表中移除
				serverInfoMap.remove(tempNode);
				serversList.remove(tempNode);
				CallLogManager.addCallLog(rpcRequest, localStartTime,tempNode.getCpuId(),tempNode.getMac(), address,"发起调用请求失败", null);
				continue;
			}
			
			if (future != null) {
				RpcResponse response = future.get();
				if (response == null) {
					LogManager
							.callLog(rpcRequest, address,"调用超时,发送取消任务");

					CallLogManager.addCallLog(rpcRequest,
							localStartTime, tempNode.getCpuId(),tempNode.getMac(), address,"调用超时,发送取消任务",
							null);
					return SystemCodeManager.CailTimeOut(
							req.getServiceName(), req.getMethodName(),
							req.getTimeOut());
				}
				CallLogManager.addCallLog(rpcRequest, localStartTime,
						tempNode.getCpuId(),tempNode.getMac(), address, response.getError(),
						response);
				return response.toResponse();
			}
			// 添加本地调用日志
			CallLogManager.addCallLog(rpcRequest, localStartTime,
					tempNode.getCpuId(),tempNode.getMac(), address,null, null);
			Print.info("【调用】异步调用发送请求成功:");
			return new Response(requestId, "异步调用");
		}
		
		throw SystemCodeManager.CailFail(req.getServiceName(),
				req.getMethodName());

	}

	/**
	 * 节点负载选择
	 */
	private static ServerInfo selectNode(
			 Map<ServerInfo, MethodMeta> serverInfoMap,
			LoadBalancerType type,
			ArrayList<ServerInfo> serversList) {
		// A balancer is obtained from the factory on each selection; serversList is handed to it
		// and pruned of failed nodes alongside serverInfoMap.
		LoadBalancer loadBalancer = LoadBalancerFactory
				.loadBalancer(type);
		return loadBalancer.select(serverInfoMap,
				serversList);
	}

	/**
	 * true only means a channel was obtained and the request handed to writeAndFlush; it does not
	 * mean the request arrived.
	 */
	public boolean send(String address, RpcRequest request) {
		ChannelWrapper cw = getChannel(address);
		if (cw != null) {
			cw.writeAndFlush(request);
			LogManager.callLog(request, address,"发送成功！");
			return true;
		} else {
			LogManager.callLog(request, address,"通道获取出错！");
		}
		return false;
	}

	/**
	 * Number of channels requested per address when its AddrChannels is first created.
	 */
	private final int channelCount = 10;

	public void getChannelx(String address) {
		AddrChannels acs = channelTables.get(address);
		if (acs == null) {
			synchronized (channelTables) {
				acs = channelTables.get(address);
				if (acs == null) {
					acs = new AddrChannels(channelCount);
					channelTables.put(address, acs);
					set.add(acs);
					System.err.println(set.size() + "..........address=="
							+ address);
				}
			}
		}
		System.err.println("-------" + set.size());
	}

	public static void main(String[] args) throws InterruptedException {
		final CallClientImpl c = new CallClientImpl();
		for (int i = 0; i < 1000000; i++) {

			new Thread() {
				public void run() {
					c.getChannelx("192.168.0.150:20305");
				}
			}.start();
		}
		Thread.sleep(10000);
	}

	static Set<AddrChannels> set = ConcurrentHashMap.newKeySet();

	/**
	 * Creation is double-checked under the channelTables lock, so concurrent first calls for one
	 * address share a single AddrChannels of channelCount channels. Channel choice and connecting
	 * are left to AddrChannels.getChannelWrapper.
	 */
	public ChannelWrapper getChannel(String address) {
		AddrChannels acs = channelTables.get(address);
		if (acs == null) {
			synchronized (channelTables) {
				acs = channelTables.get(address);
				if (acs == null) {
					acs = new AddrChannels(channelCount);
					channelTables.put(address, acs);
					set.add(acs);
					System.err.println(set.size() + "..........address=="
							+ address + "|" + channelTables);
				}
			}
		}
		return acs.getChannelWrapper(address, this, group);
	}

	/**
	 * Closes every cached address and clears the cache, then shuts down the static group, which
	 * every CallClientImpl instance shares. An exception is logged, not thrown.
	 */
	public void shutdown() {
		try {
			for (String address : channelTables.keySet()) {
				AddrChannels acs = channelTables.get(address);
				if (acs != null) {
					acs.close(address);
				}
			}
			channelTables.clear();
			group.shutdownGracefully();
		} catch (Exception e) {
			Print.error("【调用】通道关闭错误" + e.getMessage());
		}
	}

	public void closeChannel(String address) {
		// Removing before closing means a later getChannel for this address builds a new
		// AddrChannels instead of reusing the closed one.
		AddrChannels channels = channelTables.remove(address);
		if (channels != null) {
			channels.close(address);
		}
	}

	public RpcRequest createCancelRequest(String requestId) {
		// 主动取消时使用的取消任务请求
		RpcRequest cancelRequest = new RpcRequest(requestId);
		// The string cancelTask in the client address field marks a cancel request;
		// isCancelRequest matches the same literal, so both must change together.
		cancelRequest.setClientAddr("cancelTask");
		return cancelRequest;
	}

	public boolean isCancelRequest(RpcRequest rpcRequest) {
		return "cancelTask".equals(rpcRequest.getClientAddr());
	}

	public Map<String, RpcFuture<RpcResponse>> getCallSyncMap() {
		return callSyncMap;
	}

	public Map<String, AsyncCallback> getCallAsyncCallbackMap() {
		return callAsyncCallbackMap;
	}
}
