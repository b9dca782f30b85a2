/*
 * Middle step of the table call-count save. TableCountFlush runs it through RPCDBManager, and it
 * runs a TableCountRowUpdate the same way, passing itself so the rows can reach the flush's
 * counts.
 */
package com.dranenex.rpc.limit;

import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.auth.RPCDBManager;
import com.dranenex.rpc.db.DBexecuteVoid;

import java.util.ArrayList;

import javax.persistence.EntityManager;

class TableCountBatch extends DBexecuteVoid {

	final TableCountFlush flush;
	private final ArrayList tableList;
	
	TableCountBatch(TableCountFlush flush,ArrayList tableList){
		this.flush=flush;
		this.tableList=tableList;
	}
	@Override
	public void execute(EntityManager em) throws CustomException {
		RPCDBManager.execute(new TableCountRowUpdate(this,tableList));
	}

}
