package com.dranenex.rpc.auth;

/**
 * 鉴权级别
 */
public enum AuthLevelModel {
	/**不鉴权*/
	None,
	/**只校验用户*/
	User,
	/**校验用户和方法授权*/
	Method,
	/**校验用户和表服务授权*/
	TableService,
	/**校验用户、方法和表服务授权*/
	All
}
