/*
 * Request parameter model that adds nothing to Request and passes each constructor argument
 * unchanged to it.
 */
package com.dranenex.rpc.http.support;

import com.dranenex.rpc.call.client.Request;

/**
 * 请求参数模型
 */
public class HRequest extends Request {

	/**
	 * Builds a request with no argument values.
	 */
	public HRequest(String userKey, String serviceName, String methodName) {
		super(userKey, serviceName, methodName);
	}

	/**
	 * valueObjs holds the argument values for the named method.
	 */
	public HRequest(String userKey, String serviceName, String methodName, Object[] valueObjs) {
		super(userKey, serviceName, methodName, valueObjs);
	}
}
