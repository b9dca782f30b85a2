/* 代替 dranenex 的 reflect 库（stubs/ 下的替代实现，只含本项目调用的成员） */
package com.dranenex.reflect.enums;

/**
 * 服务方法主要占用的系统资源，负载均衡按此选择节点
 */
public enum RpcMethodSystemType {
	/** CPU */
	Cpu,
	/** 内存 */
	Memory,
	/** 网络 */
	Network,
	/** 一般 */
	Normal,
	/** 磁盘IO */
	Io
}
