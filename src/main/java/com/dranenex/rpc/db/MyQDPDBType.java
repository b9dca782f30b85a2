/*
 * Column type categories that DBUtils assigns to table fields.
 */
package com.dranenex.rpc.db;

/**
 * 表示常用的字段类型
 */
public enum MyQDPDBType {
	String,Integer,Float,Date,Timestam,CLOB,BLOB;
}
