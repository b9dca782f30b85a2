/*
 * Routes every database call through DBManager using the connection id in RPCParam.dbConnectId, so
 * auth code needs no connection handling of its own. Each method passes its argument and result
 * through unchanged.
 */
package com.dranenex.rpc.auth;

import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.myqdp.server.utils.exception.CustomRunTimeException;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.db.DBManager;
import com.dranenex.rpc.db.DBexecute;
import com.dranenex.rpc.db.DBexecuteVoid;

import javax.persistence.EntityManager;

public class RPCDBManager {
	/**
	 * 启动默认连接
	 */
	public static EntityManager get() {
		try {
			return DBManager.get(RPCParam.dbConnectId);
		} catch (CustomException e) {
			// Rewrapped as unchecked so get() can be called without a throws clause.
			throw new CustomRunTimeException(e);
		}
	}
	public static void execute(DBexecuteVoid execute) throws CustomException {
		DBManager.execute(execute, RPCParam.dbConnectId);
	}
	public static <T> T execute(DBexecute<T> execute) throws CustomException {
		return DBManager.execute(execute, RPCParam.dbConnectId);
	}
	public static void executeSuccess(DBexecuteVoid execute)
			throws CustomException {
		DBManager.executeSuccess(execute, RPCParam.dbConnectId);
	}
}
