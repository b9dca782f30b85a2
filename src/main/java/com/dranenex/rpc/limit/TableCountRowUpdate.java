/*
 * Adds each UserTable row's pending callCountTemp to its database row.
 */
package com.dranenex.rpc.limit;

import com.dranenex.rpc.call.table.entity.UserTable;
import com.dranenex.rpc.db.DBexecuteVoid;

import java.util.ArrayList;

import javax.persistence.EntityManager;

class TableCountRowUpdate extends DBexecuteVoid {
		
	final TableCountBatch batch;
	private final ArrayList tableList;
	
	TableCountRowUpdate(TableCountBatch batch,ArrayList tableList){
		this.batch=batch;
		this.tableList=tableList;
	}
	@Override
	public void execute(EntityManager em) {
		UserTable userTable=null;
		for(int i=0,l=tableList.size();i<l;i++){
			userTable=(UserTable) tableList.get(i);
			// Reads callCountTemp under the row object's own lock and clamps negatives to 0. The
			// value is stored at the same index in flush.counts, recording what this pass writes.
			synchronized(userTable){batch.flush.counts[i]=Math.max(userTable.callCountTemp,0);}
			// Rows with nothing pending issue no update.
			if(batch.flush.counts[i]<=0){
				continue;
			}
			// Adds the same amount to call_count and total_count and stamps call_count_time,
			// matching the row on user_id and service_code.
			em.createNativeQuery("update user_table set call_count=call_count+?,total_count=total_count+?,call_count_time =SYSDATE() where  user_id=? and service_code=?").setParameter(1, batch.flush.counts[i]).
			setParameter(2, batch.flush.counts[i]).
			setParameter(3, userTable.id.userId).
			setParameter(4, userTable.id.serviceCode).
			executeUpdate();
		}
	}

}
