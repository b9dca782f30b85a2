package com.dranenex.rpc.limit;

import com.dranenex.rpc.call.table.entity.UserTable;
import com.dranenex.rpc.db.DBexecuteVoid;

import java.util.ArrayList;

import javax.persistence.EntityManager;

class TableCountRowUpdate extends DBexecuteVoid {
		
	final TableCountBatch outer;
	private final ArrayList tableList;
	
	TableCountRowUpdate(TableCountBatch outer,ArrayList tableList){
		this.outer=outer;
		this.tableList=tableList;
	}
	@Override
	public void execute(EntityManager em) {
		UserTable userTable=null;
		for(int i=0,l=tableList.size();i<l;i++){
			userTable=(UserTable) tableList.get(i);
			synchronized(userTable){outer.outer.counts[i]=Math.max(userTable.callCountTemp,0);}
			if(outer.outer.counts[i]<=0){
				continue;
			}
			em.createNativeQuery("update user_table set call_count=call_count+?,total_count=total_count+?,call_count_time =SYSDATE() where  user_id=? and service_code=?").setParameter(1, outer.outer.counts[i]).
			setParameter(2, outer.outer.counts[i]).
			setParameter(3, userTable.id.userId).
			setParameter(4, userTable.id.serviceCode).
			executeUpdate();
		}
	}

}
