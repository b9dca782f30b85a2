package com.dranenex.rpc.core.client;

import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.annotation.RpcClass;
import com.dranenex.rpc.core.ConfigManager;

/**
 * Exposed under the name "configProxy" with http enabled, so callers depend on this exact value.
 */
@RpcClass(value = "configProxy", http = true)
public class ConfigProxy {
	/**
	 * 设置调用集群的超时时间
	 * 
	 * @param activateKey 机器激活码
	 * @param time        超时时间
	 * @throws CustomException 自定义异常
	 */
	public boolean setCallTimeOut(String activateKey, int time) throws CustomException {
		// The first two arguments are always fixed at 0 and null here.
		return ConfigManager.setTime(0, null, activateKey, time);
	}
}
