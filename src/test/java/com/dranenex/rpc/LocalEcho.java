/*
 * Test service present on every node; it returns the node name with the input so the caller can
 * see which node answered.
 */
package com.dranenex.rpc;

import com.dranenex.reflect.annotation.RpcClass;
import com.dranenex.rpc.core.RPCParam;

/**
 * 测试用服务：每个节点都有，返回节点名
 */
@RpcClass("localEcho")
public class LocalEcho {
	public String echo(String s) {
		return RPCParam.getName() + ":" + s;
	}
}
