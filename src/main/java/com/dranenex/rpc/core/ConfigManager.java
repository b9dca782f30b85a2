/*
 * Sets the call timeout on this node and, through SynRemoteAllCall, on the other nodes; the
 * overridden localexecuteVoid applies the change wherever the call arrives, and setTime returns
 * true once execute returns.
 */
package com.dranenex.rpc.core;

import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.annotation.RpcClass;

@RpcClass("configManager")
public class ConfigManager {
	
	public static boolean setTime(int sendType, String address, final String activateKey,final int time) throws CustomException {
		new SynRemoteAllCall(){

			@Override
			protected void localexecuteVoid(int sendType, String activateKey,String serviceName, String methodName, Object... params) {
				RPCParam.setCallTimeOut(time);
			}
			
		}.execute(sendType, address, activateKey, "configManager", "setTime", time);
		return true;
	}
	
	

}
