/* 代替 dranenex 的 reflect 库（stubs/ 下的替代实现，只含本项目调用的成员） */
package com.dranenex.reflect.enums;

/**
 * 服务类的实例方式
 */
public enum RpcClassType {
	/** 每个服务类共用一个实例 */
	Singleton
}
