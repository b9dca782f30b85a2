/*
 * Lists the operation kinds a table-service grant can carry.
 */
package com.dranenex.rpc.auth;

/**
 * 授权操作类型
 */
public enum AuthOperTypeModel {
	INSERT, DETELE, UPDATE, SELECT
}
