package com.dranenex.rpc;

/**
 * 测试用：独立JVM节点上 remoteEcho 服务的接口
 */
public interface IRemoteEcho {
	/**
	 * The methods match RemoteEcho, which is compiled at runtime and exists only in the separate
	 * JVM node.
	 */
	String echo(String s);

	int add(int a, int b);
}
