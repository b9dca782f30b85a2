/*
 * Entry point for saving table call counts. It holds the UserTable list plus a counts array of
 * equal length, then runs TableCountBatch through RPCDBManager; the row step fills counts.
 */
package com.dranenex.rpc.limit;

import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.auth.RPCDBManager;
import com.dranenex.rpc.db.DBexecuteVoid;

import java.util.ArrayList;

import javax.persistence.EntityManager;

/**
 * 表调用计数持久化
 */
class TableCountFlush extends DBexecuteVoid {

	private final ArrayList tableList;
	/** 写入库中的次数 */
	final long[] counts;
	
	TableCountFlush(ArrayList tableList){
		this.tableList=tableList;
		this.counts=new long[tableList.size()];
	}
	@Override
	public void execute(EntityManager em) throws CustomException {
		RPCDBManager.execute(new TableCountBatch(this,tableList));
	}

}
