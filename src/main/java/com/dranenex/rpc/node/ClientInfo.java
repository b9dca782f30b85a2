/*
 * Calling-side node description, built with the four-value NodeInfo constructor and adding only
 * its own serialVersionUID.
 */
package com.dranenex.rpc.node;

import java.io.Serializable;

/**
 * 【集群节点信息】本机调用端信息
 */
public class ClientInfo extends NodeInfo implements Serializable{


	/**
	 * Generated serialVersion UID
	 */
	private static final long serialVersionUID = 1L;

	
	public ClientInfo(String locAdd, int clustePort, int callPort, String name) {
		super(locAdd, clustePort, callPort, name);
	}
	
}
