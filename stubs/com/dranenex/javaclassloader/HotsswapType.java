/*
 * 代替 dranenex 的 javaclassloader 库中的 HotsswapType（stubs/ 下的替代实现）
 */
package com.dranenex.javaclassloader;

/**
 * 热部署目录的变化类型
 */
public enum HotsswapType {
	/** 新增了class文件 */
	Add,
	/** class文件有修改 */
	Update,
	/** 删除了class文件 */
	Delete
}
