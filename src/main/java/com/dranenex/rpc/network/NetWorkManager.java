/*
 * Keeps a shared static set of NetWorkOperation listeners and broadcasts network and database
 * connect or disconnect events to them. Each broadcast method logs one line, then calls the
 * matching method on every listener registered through add.
 */
package com.dranenex.rpc.network;

import com.dranenex.myqdp.print.utils.Print;

import java.util.HashSet;
import java.util.Set;

/**
 * 【网络】网络管理器
 */
public class NetWorkManager {
	/**
	 * Being a HashSet, it registers a listener only once by its equals and hashCode, and it
	 * notifies listeners in no fixed order.
	 */
	public static Set<NetWorkOperation> opearationSet =new HashSet<>();


	public static void add(NetWorkOperation netWorkOperation){
		opearationSet.add(netWorkOperation);
	}

	/**
	 * 【集群】通知相关组件进行相应的操作	遍历接口列表并调用其connect()方法
	 */
	public static void connect(){
		Print.error("【集群】 网络连接，通知相关组件进行相应的操作");
		// Listeners run one after another on the caller's thread, so an exception from one stops
		// the rest.
		for(NetWorkOperation netWorkOperation:opearationSet){
			netWorkOperation.connect();
		}
	}

	/**
	 * 【集群】通知相关组件进行相应的操作	遍历接口列表并调用其disconnect()方法
	 */
	public static void disconnect(){
		Print.error("【集群】 网络断开，通知相关组件进行相应的操作");
		for(NetWorkOperation netWorkOperation:opearationSet){
			netWorkOperation.disconnect();
		}
	}
	/**
	 * 【集群】通知相关组件进行相应的操作	遍历接口列表并调用其dbConnect方法
	 */
	public static void dbConnect(){
		Print.error("【集群】 管理数据库的网络连接，通知相关组件进行相应的操作");
		for(NetWorkOperation netWorkOperation:opearationSet){
			netWorkOperation.dbConnect();
		}
	}

	/**
	 * 【集群】通知相关组件进行相应的操作		遍历接口列表并调用其dbDisConnect方法
	 */
	public static void dbDisconnect(){
		Print.error("【集群】 管理数据库的网络断开，通知相关组件进行相应的操作");
		for(NetWorkOperation netWorkOperation:opearationSet){
			netWorkOperation.dbDisConnect();
		}
	}
}
