/*
 * Entry points for calling a service on a node identified by activation id, either through a typed
 * proxy or by passing parameters as objects, JSON or an ordered map. Every variant builds a
 * Request and goes through call. call assigns a request id and turns a CustomException into an
 * error Response.
 */
package com.dranenex.rpc.call.client;

import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.client.ProxyInstanceUtils;
import com.dranenex.rpc.call.CallManager;
import com.dranenex.rpc.call.MyProxyHandler;

import java.util.LinkedHashMap;

/**
 * 代理实现
 */
public class CallProxy {

    /**
     * 获得指定类在指定系统节点的代理实例
     * @param activateId 系统节点的激活ID
     * @param clazz 对应的类
     * @param serviceName 服务节点在管理端的注册名称
     */
    public static <T> T getInstance(String activateId,Class<T> clazz,String serviceName){
        return ProxyInstanceUtils.getInstance(clazz,new MyProxyHandler(activateId,serviceName));
    }

    /**
     * json代理调用返回值
     */
    public static Response callJson(String activateId,String serviceName,String methodName,String valueJson){
        // A value that StringUtils.isNull accepts is replaced by an empty JSON object.
        valueJson = StringUtils.isNull(valueJson)?"{}":valueJson;
        Request request = new Request(activateId,serviceName,methodName,valueJson);
        return call(request);
    }

    /**
     * 对象参数代理调用返回值
     */
    public static Response callObjs(String activateId,String serviceName,String methodName,Object ... value){
        Request request = new Request(activateId,serviceName,methodName,value);
        return call(request);
    }


    /**
     * map代理调用返回值
     */
    public static Response callObjs(String activateId,String serviceName,String methodName,LinkedHashMap<String,Object> valueMap){
        // A single LinkedHashMap argument selects this overload rather than the varargs one,
        // because Java prefers non-varargs matches. It behaves the same as callObjMap.
        return call(new Request(activateId,serviceName,methodName,valueMap));
    }

    /**
     * map代理调用返回值
     */
    public static Response callObjMap(String activateId,String serviceName,String methodName,LinkedHashMap<String,Object> valueMap){
        return call(new Request(activateId,serviceName,methodName,valueMap));
    }


    /**
     * 代理调用返回值
     */
    public static Response call(Request request){
        // The id is assigned here, before CallManager.call receives the request.
        request.setRequestId(request.buildCallRequestId());
        try {
            return CallManager.call(request);
        } catch (CustomException e) {
            e.printStackTrace();
            // On failure, a Response with the exception key and message is returned instead of
            // throwing.
            return  new Response(e.getKey(),e.getMessage());
        }
    }


}
