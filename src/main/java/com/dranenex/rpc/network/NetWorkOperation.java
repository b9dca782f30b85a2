package com.dranenex.rpc.network;

/**
 * 【网络】网络|数据库断开激活操作
 */
public class NetWorkOperation {
	/**
	 * 【网络】断开封锁操作
	 */
	public  void disconnect(){}
	
	/**
	 * 【网络】连接开放操作
	 */
	public  void connect(){}
	
	/**
	 * 【网络】发现数据库断开，启动断开封锁操作
	 */
	public  void dbDisConnect(){}
	
	/**
	 * 【网络】发现数据库连接将要启动，进行连接开放操作
	 */
	public  void dbConnect(){}
}
