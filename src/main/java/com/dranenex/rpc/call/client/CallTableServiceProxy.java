/*
 * Calls services with a table code that is used for authorization, and refuses before any call
 * when the code is missing. callObjs puts the code first in the argument list and also sets it on
 * the request, then delegates to CallProxy.call.
 */
package com.dranenex.rpc.call.client;

import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.reflect.client.ProxyInstanceUtils;
import com.dranenex.rpc.call.MyProxyHandler;
import com.dranenex.rpc.core.SystemCodeManager;

/**
 * 代理实现--含有根据表名（权限授权表）进行鉴权
 */
public class CallTableServiceProxy {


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
     * 对象参数代理调用返回值，表名作为第一个参数传入
     * @param tableServiceCode 表名（权限授权表）
     */
    public static Response callObjs(String activateId,String serviceName,String methodName,String tableServiceCode,Object ... value){
        // A missing code returns the AuthTableNull response without contacting any node.
        if(StringUtils.isNull(tableServiceCode)){
            return new Response(SystemCodeManager.AuthTableNull.getKey(),SystemCodeManager.AuthTableNull.getMessage());
        }
        if(value==null){
            value=new Object[]{tableServiceCode};
        }else {
            // For example, code "T" with values {a, b} becomes {"T", a, b}, and a null array
            // becomes just {"T"}.
            Object[] newValue = new Object[value.length +1];
            newValue[0] = tableServiceCode;
            System.arraycopy(value, 0, newValue, 1, value.length);
            value=newValue;
        }
        Request request = new Request(activateId,serviceName,methodName,value);
        request.setTableServiceCode(tableServiceCode);
        return CallProxy.call(request);
    }

    /**
     * 代理调用返回值
     */
    public static Response call(Request request){
        // Here the code must already be set on the request, and the request's arguments are left
        // as they are.
        if(StringUtils.isNull(request.getTableServiceCode())){
            return new Response(SystemCodeManager.AuthTableNull.getKey(),SystemCodeManager.AuthTableNull.getMessage());
        }
        return CallProxy.call(request);
    }


}
