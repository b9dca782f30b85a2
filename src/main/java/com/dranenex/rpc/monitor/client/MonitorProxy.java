package com.dranenex.rpc.monitor.client;

import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.call.CallManager;
import com.dranenex.rpc.call.client.Request;
import com.dranenex.rpc.core.SystemCodeManager;
import com.dranenex.rpc.monitor.MonitorMethod;
import com.dranenex.rpc.monitor.MonitorNode;
import com.dranenex.rpc.monitor.MonitorService;

import java.util.List;

/**
 * 【调用】 监控相关的管理权调用
 */
public final class MonitorProxy {
	
	/**
	 * 默认请求超时时间
	 */
	private static int timeOut = 3000;
	/**
	 * 【调用】远程获取【请求地址】服务器的全部的节点监控信息
	 * @param userKey   权限验证码
	 * @param toHost    请求地址(ip)
	 * @param toPort	请求地址(端口)
	 * @throws CustomException 异常信息
	 * @return List<MonitorNode> 节点监控信息集合
	 */
	@SuppressWarnings("unchecked")
	public static List<MonitorNode> getMonitorNodes(String userKey,String toHost,int toPort)throws CustomException {
		// Validation happens before any Request is built, so a missing key, host or port never
		// reaches the network.
		authNull(userKey,toHost,toPort);
		// Unlike the other methods, the key goes into the Request constructor here, not through
		// setActivateId.
		Request request = new Request(userKey, "monitorManager", "getMonitorNodes");
		request.setTo(toHost, toPort, timeOut);
		// The unchecked cast only holds if the remote side returns a list of MonitorNode. A
		// different element type fails later, where the elements are read.
		return (List<MonitorNode>) CallManager.call(request).getResult();
	}
	/**
	 * 【调用】远程获取【请求地址】服务器的本机节点监控信息
	 * @param userKey   权限验证码
	 * @param toHost    请求地址(ip)
	 * @param toPort	请求地址(端口)
	 * @throws CustomException 异常信息
	 * @return MonitorNode 节点监控信息
	 */
	public static MonitorNode getLocalMonitorNode(String userKey, String toHost, int toPort) throws CustomException {
		authNull(userKey,toHost,toPort);
		Request request = new Request(null, "monitorManager", "getLocalMonitorNode");
		request.setActivateId(userKey);
		request.setTo(toHost, toPort, timeOut);
		return (MonitorNode) CallManager.call(request).getResult();
	}
	/**
	 * 【调用】远程获取【请求地址】服务器上部署的全部服务监控信息
	 * @param userKey   权限验证码
	 * @param toHost    请求地址(ip)
	 * @param toPort	请求地址(端口)
	 * @throws CustomException 异常信息
	 * @return List<MonitorService> 服务监控信息集合
	 */
	@SuppressWarnings("unchecked")
	public static List<MonitorService> getMonitorServiceList(String userKey, String toHost, int toPort) throws CustomException {
		authNull(userKey,toHost,toPort);
		Request request = new Request(null, "monitorManager", "getMonitorServiceList");
		request.setActivateId(userKey);
		request.setTo(toHost, toPort, timeOut);
		return (List<MonitorService>) CallManager.call(request).getResult();
	}
	/**
	 * 【调用】远程获取【请求地址】服务器上部署的指定服务的部分服务监控信息
	 * @param userKey		权限验证码
	 * @param toHost		请求地址(ip)
	 * @param toPort		请求地址(端口)
	 * @param serviceName	服务(类)名
	 * @throws CustomException 异常信息
	 * @return List<MonitorMethod> 方法监控信息集合
	 */
	@SuppressWarnings("unchecked")
	public static List<MonitorMethod> getMonitorMethodList(String userKey, String toHost, int toPort, String serviceName) throws CustomException {
		authNull(userKey,toHost,toPort);
		Request request = new Request(null, "monitorManager", "getMonitorMethodList");
		// The single positional argument is the service name. It is passed on even when null.
		Object[] objects = new Object[1];
		objects[0] = serviceName;
		request.setActivateId(userKey);
		request.setValueObjs(objects);
		request.setTo(toHost, toPort, timeOut);
		return (List<MonitorMethod>) CallManager.call(request).getResult();
	}
	/**
	 * 【调用】远程请求【请求地址】服务器的设置节点启用或禁用
	 * @param userKey   权限验证码
	 * @param toHost    请求地址(ip)
	 * @param toPort	请求地址(端口)
	 * @param enable	是否启用
	 * @throws CustomException 异常信息
	 */
	public static void setEnableNode(String userKey, String toHost, int toPort, Boolean enable) throws CustomException {
		authNull(userKey,toHost,toPort);
		Request request = new Request(null, "monitorManager", "setEnableNode");
		Object[] objects = new Object[5];
		objects[0] = 0;
		objects[1] = "";
		objects[2] = userKey;
		objects[3] = toHost + ":" +toPort;
		objects[4] = enable;
		request.setActivateId(userKey);
		request.setValueObjs(objects);
		request.setTo(toHost, toPort, timeOut);
		// The result is ignored. Errors reach the caller only as a CustomException from the call.
		CallManager.call(request);
	}

	/**
	 * 【调用】远程请求【请求地址】服务器上部署的指定服务(类)的设置启用或禁用，该节点仅针对指定服务起作用
	 * @param userKey		权限验证码
	 * @param toHost		请求地址(ip)
	 * @param toPort		请求地址(端口)
	 * @param serviceName	服务(类)名
	 * @param enable		是否启用
	 * @throws CustomException 异常信息
	 */
	public static void setEnableService(String userKey, String toHost, int toPort, String serviceName, Boolean enable) throws CustomException {
		authNull(userKey,toHost,toPort);
		Request request = new Request(null, "monitorManager", "setEnableService");
		// Same layout as setEnableNode, with the service name put in before the flag.
		Object[] objects = new Object[6];
		objects[0] = 0;
		objects[1] = "";
		objects[2] = userKey;
		objects[3] = toHost + ":" +toPort;
		objects[4] = serviceName;
		objects[5] = enable;
		request.setActivateId(userKey);
		request.setValueObjs(objects);
		request.setTo(toHost, toPort, timeOut);
		CallManager.call(request);
	}
	
	/**
	 * 【调用】远程请求【请求地址】服务器上部署的指定服务(类)的指定服务(方法)的设置启用或禁用，该节点仅针对指定服务的指定方法起作用
	 * @param userKey		权限验证码
	 * @param toHost		请求地址(ip)
	 * @param toPort		请求地址(端口)
	 * @param serviceName	服务(类)名
	 * @param methodName	指定方法名
	 * @param enable		是否启用
	 * @throws CustomException 异常信息
	 */
	public static void setEnableMethod(String userKey, String toHost, int toPort, String serviceName, String methodName, Boolean enable) throws CustomException {
		authNull(userKey,toHost,toPort);
		Request request = new Request(null, "monitorManager", "setEnableMethod");
		// Same layout again: the service name, then the method name, then the flag last.
		Object[] objects = new Object[7];
		objects[0] = 0;
		objects[1] = "";
		objects[2] = userKey;
		objects[3] = toHost + ":" +toPort;
		objects[4] = serviceName;
		objects[5] = methodName;
		objects[6] = enable;
		request.setActivateId(userKey);
		request.setValueObjs(objects);
		request.setTo(toHost, toPort, timeOut);
		CallManager.call(request);
	}
	
	
	/**
	 * 判空处理
	 * @param userKey   权限验证码
	 * @param toHost    请求地址(ip)
	 * @param toPort	请求地址(端口)
	 * @throws CustomException 异常信息
	 */
	private static void authNull(String userKey, String toHost, int toPort) throws CustomException {
		// The checks run in this order, so when several inputs are missing only the first failure
		// is reported. A port of 0 or below is rejected.
		if(StringUtils.isNull(userKey)){
			throw SystemCodeManager.AuthUserKeyNull;
		} else if ( StringUtils.isNull(toHost)) {
			throw SystemCodeManager.CailHostNull;
		}else if (toPort <=0) {
			throw SystemCodeManager.CailPortNull;
		}
	}
}
