/*
 * Runs service methods for RPC requests, either from a decoded remote RpcRequest or directly
 * inside this process. execute dispatches on the form in which the parameters arrive. executeLocal
 * resolves a single matching method, and callLocal invokes it while recording the monitor start
 * and end, the timeout flag and a call log entry.
 */
package com.dranenex.rpc.call;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.client.ClassUtils;
import com.dranenex.reflect.meta.MethodMeta;
import com.dranenex.reflect.meta.MethodValueMeta;
import com.dranenex.rpc.call.client.Request;
import com.dranenex.rpc.call.client.Response;
import com.dranenex.rpc.call.core.RpcRequest;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.core.SystemCodeManager;
import com.dranenex.rpc.monitor.CallLogManager;
import com.dranenex.rpc.node.Node;

import java.util.List;

/**
 * RPC调用方法
 */
public class RPCCall {

    /**
     * 执行RPC的请求
     */
    public Object execute(RpcRequest rpcRequest) throws CustomException {
        // The checks run in this order, so a request flagged for several forms uses object values
        // first, then JSON, then map. A request with none of them set gets the value-type error.
        if (rpcRequest.isValueObjs()) {
            return ClassUtils.callMethodObjs(rpcRequest.getServiceName(), rpcRequest.getMethodName(),rpcRequest.isHttpCall(), rpcRequest.getValueObjs());
        } else   if (rpcRequest.isValueJson()) {
            return ClassUtils.callMethodJson(rpcRequest.getServiceName(), rpcRequest.getMethodName(),rpcRequest.isHttpCall(), rpcRequest.getValueJson());
        } else   if (rpcRequest.isValueMap()) {
            return ClassUtils.callMethodMap(rpcRequest.getServiceName(), rpcRequest.getMethodName(),rpcRequest.isHttpCall(), rpcRequest.getValueMap());
        }else{
            throw SystemCodeManager.CailValueTypeError;
        }
    }

    public Response executeLocal(Request request) throws CustomException {
        List<MethodValueMeta> methodMetaLocalList = CallManager.findMethodParam(request);
        // A null result, or anything other than exactly one match (for example zero or two
        // overloads), returns null instead of a Response, leaving the caller to decide.
        if (methodMetaLocalList == null || methodMetaLocalList.size()!=1) {
            return null;
        } else {
            MethodValueMeta meta =  methodMetaLocalList.get(0);
            return callLocal(request,meta, meta.getValues());
        }
    }

    /**
     * 本地调用
     */
    protected Response callLocal(Request request, MethodMeta methodMeta, Object... values) {
        long start = System.currentTimeMillis();
        Print.info("【调用】本地调用"+request.getServiceName()+"接口的"+request.getMethodName()+"方法！");
        // The local call is recorded as if it were sent to this node's own host and cluster port.
        RpcRequest rpcRequest = new RpcRequest(request);
        rpcRequest.setToHost(RPCParam.getHost());
        rpcRequest.setToPort(RPCParam.getClusterPort());
        long localStartTime = System.currentTimeMillis();
        CallServerHandler.recordMonitorStart(rpcRequest, start);
        Response response=null;
        long total = -1;
        try {
            response = new Response(methodMeta.call(values));
            total = System.currentTimeMillis() - start;
            // The timeout is judged only after the call. For example, a 1200 ms run against a 1000
            // ms limit is recorded as timed out, but its result is still returned.
            boolean timeOut = total > rpcRequest.getTimeOut();
            CallServerHandler.recordMonitorEnd(rpcRequest, total, false, timeOut);
        } catch (CustomException e) {
            total = System.currentTimeMillis() - start;
            boolean timeOut = total > rpcRequest.getTimeOut();
            CallServerHandler.recordMonitorEnd(rpcRequest, total, true, timeOut);
            // A CustomException becomes a failure Response instead of propagating, so response is
            // set when the call log is written.
            response = SystemCodeManager.CailLoalFail(request.getServiceName(), request.getMethodName(), e.getMessage());
        }
        // The log entry is written on both the success path and the CustomException path, with
        // this node's CPU id, MAC and cluster address.
        CallLogManager.addCallLog(rpcRequest, localStartTime, Node.getCpuId(), Node.getMac(), RPCParam.getClusterAddr(), response.getError(), total, response);
        return response;
    }

}
