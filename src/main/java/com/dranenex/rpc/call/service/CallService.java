/*
 * Exposes the RPC method callService.callData, which builds a Request under the manager key for a
 * given host and port and hands it to CallProxy.call.
 */
package com.dranenex.rpc.call.service;

import com.dranenex.reflect.annotation.RpcClass;
import com.dranenex.reflect.annotation.RpcMethod;
import com.dranenex.rpc.call.client.CallProxy;
import com.dranenex.rpc.call.client.Request;
import com.dranenex.rpc.call.client.Response;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.core.SystemCodeManager;

/**
 * 服务调用
 * */
@RpcClass(value = "callService")
public class CallService {
	
	@RpcMethod(value = "callData")
	public Object callData(String host, int port, String serviceName, String methodName, Object... params){
		// A negative port returns a failure Response without calling anything, while port 0 still
		// passes through.
		if(port<0) return new Response(SystemCodeManager.CailFail.getKey(), SystemCodeManager.CailFail.getMessage());

		Request req = new Request(RPCParam.MANAGER_KEY, serviceName, methodName);
		req.setToHost(host);
		req.setToPort(port);
		// 调用指定节点，不先执行本地方法
		req.setFindLocalMethod(false);
		// The varargs array becomes the call's argument values in the same order.
		req.setValueObjs(params);
		
		return CallProxy.call(req);
	}
	
}
