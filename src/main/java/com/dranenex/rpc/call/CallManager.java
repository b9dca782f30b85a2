/*
 * Routes a service call to the local node, to one named cluster node, or to any cluster node that
 * exposes the requested method. call() first settles the target address, falling back to the
 * configured call address, then checks access through AuthManager and stamps a sub request id on
 * the request and thread. It then either tries local execution, looks up one node's service
 * metadata, or scans every ServerInfo from ClusterManager to collect candidate nodes with their
 * MethodMeta. The static client built in start() is shared by call and closeChannel, so start must
 * run first. findMethodParam rebuilds argument metadata from the request's objects, map or JSON.
 */
package com.dranenex.rpc.call;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.client.ClassUtils;
import com.dranenex.reflect.meta.ClassMeta;
import com.dranenex.reflect.meta.MethodMeta;
import com.dranenex.reflect.meta.MethodValueMeta;
import com.dranenex.rpc.auth.AuthManager;
import com.dranenex.rpc.auth.AuthValidateResult;
import com.dranenex.rpc.call.client.Request;
import com.dranenex.rpc.call.client.Response;
import com.dranenex.rpc.call.core.RpcRequest;
import com.dranenex.rpc.cluster.ClusterManager;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.core.SystemCodeManager;
import com.dranenex.rpc.core.SystemData;
import com.dranenex.rpc.node.NodeInfo;
import com.dranenex.rpc.node.ServerInfo;
import com.dranenex.rpc.utils.RpcUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 功能概要：远程调用管理类
 *
 */
public class CallManager {
	/**
	 * Shared by call and closeChannel; it stays null until start() assigns it.
	 */
	private static CallClientImpl client;
	private static long synLoadTime;//服务器通知集群最后的时间点
	private CallManager(){}
	
	/**
	 * 启动远程调用客户端和服务端
	 * 
	 * @throws CustomException
	 */
	public static void start() throws CustomException{
		// The client is assigned before CallServerImpl starts, so the field is already set once
		// the server side is running.
		client = new CallClientImpl();
		client.start();
		Print.info("【调用】启动的连接数量:"+RPCParam.getConnections());
		CallServerImpl.start();
	}
	
	/**
	 * 功能概要：初始化链接（当前仅遍历集群节点，不建立连接）
	 *         
	 */
	public static void initChannel(){
		for (ServerInfo info : ClusterManager.getServerInfos().values()) {}
	}
	
	/**
	 * 功能概要：关闭节点链接。<br>
	 *         <p>主要 用于，主动断开链接</p>
	 */
	public static void closeChannel(String address){
		// Delegates to the shared client, so this throws NullPointerException if start() has not
		// run.
		client.closeChannel(address);
	}
	
	/**
	 * 校验权限信息
	 * 
	 * @param userKey
	 * @param serviceName
	 * @param methodName
	 * @param tableServiceCode
	 * @return
	 * @throws CustomException
	 */
	public static AuthValidateResult validateAuth(String userKey, String serviceName, String methodName, String tableServiceCode) throws CustomException
	{
		// A blank user key fails the call before any permission lookup, by throwing the predefined
		// exception.
		if(StringUtils.isNull(userKey))
		{
			throw SystemCodeManager.AuthUserKeyNull;
		}
		// With no table service code the check is on service and method; otherwise it is on table
		// code and method, and serviceName is not passed on.
		if(StringUtils.isNull(tableServiceCode))
		{
			return AuthManager.validateUserMethod(userKey, serviceName, methodName);
		}else
		{
			return AuthManager.validateUserTable(userKey, tableServiceCode, methodName);
		}
	}
	
	/**
	 * 获取远程集群节点信息
	 * 
	 * @param request 请求体
	 * @param toHost 目标主机地址
	 * @param toPort 目标主机接口
	 * @return
	 */
	private static NodeInfo getNodeInfo(Request request, String toHost, int toPort)
	{
		// A node that is already known is returned at once, without any waiting.
		NodeInfo nodeInfo = ClusterManager.getNodeInfo(toHost, toPort);
		
		if(nodeInfo != null)
			return nodeInfo;
		
		// 同步未获取到远程节点的情况,判断请求是否等待同步远程节点信息，是则循环获取，否则返回null（调用失败）
		long waitTime = request.getTimeOut();
		// The request timeout is a polling budget in milliseconds: each round looks up, adds 100
		// and sleeps 100 ms. With timeout 250 there are three rounds (time 0, 100, 200), about 300
		// ms; zero or negative returns null immediately.
		if(waitTime > 0)
		{
			long time = 0L;
			while(nodeInfo == null && time < waitTime)
			{
				nodeInfo = ClusterManager.getNodeInfo(toHost, toPort);
				time += 100L;
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// Restores the interrupt flag and stops waiting, returning whatever was found,
					// possibly null.
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		return nodeInfo;
	}
	
	/**
	 * 功能简述：服务调用入口
	 * 
	 * @param request 请求消息
	 * @return 返回结果
	 * @throws CustomException CustomException
	 */
	@SuppressWarnings("resource")
	public static Response call(Request request) throws CustomException{
		// A null request gets a predefined response instead of an exception.
		if(request == null)
			return SystemCodeManager.CailRequestNull;
		
		String toHost = request.getToHost();
		int toPort = request.getToPort();
		// 指定节点主机为空 或者端口无效，则使用全局配置的调用地址
		if(StringUtils.isNull(toHost) || toPort <= 0)
		{
			// Both values are replaced together, e.g. host "" with port 8080 still takes the
			// configured pair. If the configured pair is also blank or non-positive, the call
			// falls to the cluster-wide branch below.
			toHost = RPCParam.getCallToHost();
			toPort = RPCParam.getCallToPort();
		}
		
		// 确认请求的访问权限
		validateAuth(request.getActivateId(), request.getServiceName(), request.getMethodName(), request.getTableServiceCode());
		
		// Only a non-empty sub id is applied, both to the request and to the thread through
		// CallServerHandler, which also marks the thread's request as not the first.
		String requestId = RpcUtils.buildSubRequestId();
		if(!StringUtils.isNull(requestId))
		{
			CallServerHandler.setThreadFirstRequest(false);
			request.setRequestId(requestId);
			CallServerHandler.setThreadRequestId(requestId);
		}
		
		NodeInfo rmtNodeInfo = null;
		MethodMeta methodMeta = null;
		
		// 是否本地方法查找
		boolean localCallFlag = false;
		// A non-null local response wins outright; localCallFlag records that the local attempt
		// already ran so the local-address branch does not repeat it.
		if(request.isFindLocalMethod())
		{
			localCallFlag = true;
			Response  response = localCall(request);
			if(response != null)
			{
				return response;
			}
		}
		
		if(!StringUtils.isNull(toHost) && toPort > 0){// 指定了地址
			// 判断是否是本地地址
			if(RPCParam.getHost().equals(toHost) && RPCParam.getClusterPort() == toPort){
				// 远程调用本地节点，调用失败时，返回异常
				if(localCallFlag)
				{
					// The local attempt already returned null, so it is reported as a local
					// failure rather than retried.
					return SystemCodeManager.CailLoalFail(request.getServiceName(), request.getMethodName(), "");
				}else
				{
					Response  response = localCall(request);
					if(response == null)
						return SystemCodeManager.CailLoalFail(request.getServiceName(), request.getMethodName(), "");
					else
						return response;
				}
			}
			
			// 是否为无服务器模式，纯客户端方式调用，判定依据本地节点，无远程节点
			if(RPCParam.isClientMode() && ClusterManager.getServerInfo(toHost, toPort) == null)
			{
				// In client mode, a target with no known ServerInfo is sent directly without
				// cluster metadata, using "-1" for both the cpu id and the mac.
				RpcRequest rpcRequest = new RpcRequest(request);
				rpcRequest.setToHost(toHost);
				rpcRequest.setToPort(toPort);
		
				return client.sendCallDirect(rpcRequest, "-1", "-1");
			}
			
			// May block up to the request timeout while waiting for the node to appear.
			rmtNodeInfo = getNodeInfo(request, toHost, toPort);
			
			// 远程服务节点不存在
			if(rmtNodeInfo == null)
			{
				return new Response(SystemCodeManager.CailNode.getKey(), "节点["+toHost+":"+toPort+"]不存在！");
				
			}else{
				// 远程服务节点被禁用且非系统服务，拒绝提供服务
				if(rmtNodeInfo instanceof ServerInfo)
				{
					ServerInfo serverInfo = (ServerInfo)rmtNodeInfo;
					// Nodes marked disabled only serve system services.
					if(serverInfo.getStatus().equals("禁用") && !SystemData.isSystemService(request.getServiceName())){
						return new Response(SystemCodeManager.CailNode.getKey(), "节点["+toHost+":"+toPort+"]被禁用！");
					}
				}
			}
			
			// 判断服务节点内的组建信息
			Map<String, ClassMeta> classMetaMap = rmtNodeInfo.getServiceInfoMap();
			// A node with no loaded service metadata cannot host the method.
			if(classMetaMap == null || classMetaMap.isEmpty()){
				return new Response(SystemCodeManager.CailNoLoadService.getKey(), "节点["+toHost+":"+toPort+"]没状态任何服务！");
			}
			
			// 查找指定组建内的请求方法
			List<MethodMeta> methodMetaList = findMethod(classMetaMap, request);
			// Exactly one match is required; null, none or several matches all fail as a missing
			// service.
			if(methodMetaList != null && methodMetaList.size() == 1)
			{
				methodMeta = methodMetaList.get(0);
			}else{
				Print.error("【调用】节点 "+rmtNodeInfo.getAddress()+request.getServiceName()+" 服务没找到或者服务被禁用");
				
				return new Response(SystemCodeManager.CailNoLoadService.getKey(), "服务【"+request.getServiceName()+"】不存在！");
			}
			
			// The request is sent to the node's call port, not the cluster port used for the
			// lookup.
			RpcRequest rpcRequest = new RpcRequest(request);
			rpcRequest.setToHost(rmtNodeInfo.getHost());
			rpcRequest.setToPort(rmtNodeInfo.getCallPort());

			return client.sendCallDirect(rpcRequest, rmtNodeInfo.getCpuId(), rmtNodeInfo.getMac());
			
		}else{
			// Holds nodes where the method was found but the argument count did not match; it
			// decides which error code is returned.
			List<String> hasService = new ArrayList<String>();
			
			// 无指定的地址，循环集群全局节点，查找请求方法，并获取所有可以的服务节点地址及方法元数据
			Map<String, ServerInfo> rmtNodeInfos = ClusterManager.getServerInfos();
			// Excluded nodes are matched by host only, so every port on that host is skipped.
			Set<String> noAccessAddrs = request.getNoAccessNode();
			ServerInfo temp = null;
			// Insertion order follows the scan, and the router index below relies on that order.
			LinkedHashMap<ServerInfo, MethodMeta> methodMetaMap = new LinkedHashMap<ServerInfo, MethodMeta>();
			for(String node : rmtNodeInfos.keySet()){
				temp = rmtNodeInfos.get(node);
				// 不存在或者不可用节点不参与构造访问节点
				if(("禁用".equals(temp.getStatus()) && !SystemData.isSystemService(request.getServiceName())) 
						|| (noAccessAddrs != null && noAccessAddrs.contains(temp.getHost())))
				{
					continue;
				}
				Map<String, ClassMeta> classMetaMap = temp.getServiceInfoMap();
				try{
					List<MethodMeta> methodMetaList = findMethod(classMetaMap, request);
					if(methodMetaList != null){
						if(methodMetaList.size() == 1){
							methodMeta = methodMetaList.get(0);
							// 判断是否有传递值时，传递值的数量与方法不一致舍弃
							int valueCount = request.getValueCount();
							// A value count of -1 skips the check. Example: two values sent to a
							// method with three parameters puts the node in hasService instead of
							// the candidates.
							if(valueCount != -1 && valueCount != methodMeta.getParamCount()){
								hasService.add(node);
							}else{
								methodMetaMap.put(temp, methodMeta);
							}
						}else if(methodMetaList.size() != 1){
							Print.error("【调用】节点 ["+node+"] 下该服务存在多个同名方法");
						}
					}
				}catch(CustomException e){
					// A lookup failure on one node is logged and the scan moves on to the next
					// node.
					Print.info("【调用】节点 ["+node+"] 没有找到可以用服务  ["+request.getServiceName()+"]");
				}
				
			}
			
			// 构造访问节点为空
			if(methodMetaMap.isEmpty()){
				// If the only reason for no candidates was an argument count mismatch, that
				// specific error is returned; otherwise method not found.
				if(!hasService.isEmpty()){
					return new Response(SystemCodeManager.CailParamNumError.getKey(), SystemCodeManager.CailParamNumError.getMessage());
				}else{
					Print.error("【调用】集群中没有可以调用的服务");
				
					return new Response(SystemCodeManager.CailClusterMethodNoFind.getKey(), SystemCodeManager.CailClusterMethodNoFind.getMessage());
				}
			}
			
			// 根据路由标识进行路由选择
			int routerFlag = request.getRouterFlag();
			if(routerFlag > 0)
			{
				// The router flag picks a fixed candidate by modulo. Example: flag 7 with 3
				// candidates gives index 1; the loop skips the first entry and picks the second.
				int flagIndex = routerFlag % methodMetaMap.size();
				
				Iterator<ServerInfo> it = methodMetaMap.keySet().iterator();
				int start = 0;
				ServerInfo flagServerInfo = null;
				while(it.hasNext())
				{
					if(start == flagIndex)
					{
						flagServerInfo = it.next();
						break;
					}
					temp = it.next();
					start++;
				}
				
				if(flagServerInfo != null)
				{
					RpcRequest rpcRequest = new RpcRequest(request);
					rpcRequest.setToHost(flagServerInfo.getHost());
					rpcRequest.setToPort(flagServerInfo.getCallPort());
					
					return client.sendCallDirect(rpcRequest, flagServerInfo.getCpuId(), flagServerInfo.getMac());
				}
			}
			
			// With no positive router flag, the whole candidate map goes to the client, which
			// chooses among the nodes.
			return client.sendCall(request, methodMetaMap);
		}
		
	}
	
	/**
	 * 本地调用
	 * 
	 * @param request 请求消息
	 * @return
	 * @throws CustomException
	 */
	private static Response localCall(Request request) throws CustomException
	{
		// Delegates to RPCParam.rpcCall; call() treats a null result as not handled locally.
		return RPCParam.rpcCall.executeLocal(request);
	}
	
	/**
	 * 功能简述：通过请求对象的方法服务名称，在远程集群中查找方法的元数据。
	 * 
	 * @param classMetaMap 集群节点内服务元数据
	 * @param request 请求消息
	 * @return
	 * @throws CustomException
	 */
	private static List<MethodMeta> findMethod(Map<String, ClassMeta> classMetaMap, Request request) throws CustomException
	{
		String rpcName = request.getServiceName();
		String methodName = request.getMethodName();
		// The result is passed to request.findMethodFish before returning, even when it is null.
		List<MethodMeta> list = ClassUtils.findMethodBefore(classMetaMap, rpcName, methodName);
		request.findMethodFish(list);
		
		return list;
	}
	
	/**
	 * 功能简述：通过请求对象，按照请求方法的形参，重新构建响应请求方法参数
	 * 
	 * @param request 请求消息
	 * @return
	 * @throws CustomException
	 */
	public static List<MethodValueMeta> findMethodParam(Request request) throws CustomException
	{
		
		// A null metadata map is passed to the overload below.
		return findMethodParam(null, request);
	}
	
	/**
	 * 功能简述：通过请求对象，按照请求方法的形参，重新构建响应请求方法参数。
	 * 
	 * @param classMetaMap 集群节点内服务元数据
	 * @param request 请求消息
	 * @return
	 * @throws CustomException
	 */
	private static List<MethodValueMeta> findMethodParam(Map<String, ClassMeta> classMetaMap, Request request) throws CustomException
	{
		String rpcName = request.getServiceName();
		String methodName = request.getMethodName();
		boolean isHttpCall = request.isHttpCall();
		// Unlike findMethod, the http call flag is passed into the lookup.
		List<MethodMeta> list = ClassUtils.findMethodBefore(classMetaMap, rpcName, methodName, isHttpCall);
		
		request.findMethodFish(list);
		
		// No matching method means no argument metadata.
		if(list == null)
		{
			return null;
			
		}else{
			List<MethodValueMeta> methods = null;
			// Objects take precedence over a map, and a map over JSON; if none is set the result
			// is null.
			if(request.isValueObjs())
			{
				methods = ClassUtils.findMethodObjs(rpcName, methodName, list, request.getValueObjs());
				
			}else if(request.isValueMap())
			{
				methods = ClassUtils.findMethodMap(rpcName, methodName, list, request.getValueMap());
				
			}else if(request.isValueJson())
			{
				methods = ClassUtils.findMethodJson(rpcName, methodName, list, request.getValueJson());
			}
			
			return methods;
		}
	}
	
	/**
	 * Returns the last value stored by setSynLoadTime, 0 before any store.
	 */
	public static long getSynLoadTime() {
		return synLoadTime;
	}

	public static void setSynLoadTime(long synLoadTime) {
		CallManager.synLoadTime = synLoadTime;
	}
}
