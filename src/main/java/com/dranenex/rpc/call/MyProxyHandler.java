/*
 * Turns each method call on a proxy into a remote call to the activation id and service given at
 * construction. It returns the remote result or throws when the call fails.
 */
package com.dranenex.rpc.call;

import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.invocation.ProxyHandler;
import com.dranenex.rpc.call.client.CallProxy;
import com.dranenex.rpc.call.client.Response;
import com.dranenex.rpc.core.SystemCodeManager;

import java.lang.reflect.Method;

/**
 * 代理处理
 */
public class MyProxyHandler extends ProxyHandler {

    private String serviceName;
    private String activateId;

    public MyProxyHandler(String activateId,String serviceName) {
        this.serviceName = serviceName;
        this.activateId = activateId;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws CustomException {
        // A method with no parameters arrives with null args, and an empty array stands in so the
        // varargs call gets a real array.
        if(args==null){
            args = new Object[0];
        }
        Response response = CallProxy.callObjs(activateId,serviceName,method.getName(),args);
        // Any status other than OperSuccess becomes a CustomException that carries the remote
        // status and error text.
        if (!SystemCodeManager.OperSuccess.equals(response.getStatus())) {
            throw new CustomException(response.getStatus(),response.getError());
        } else {
            return response.getResult();
        }
    }
}
