/*
 * Sets up table-service metadata on a server node and deletes a table definition. start opens the
 * database connections and loads the table and field metadata caches, but does nothing in client
 * mode. deleteTableMeta hands the work to a SynRemoteAllCall. Its firstExecute removes rows from
 * user_table, FieldMeta and TableMeta in one RPCDBManager.execute, and its localexecuteVoid
 * refreshes the caches unless that delete failed. The call passes its own service and method
 * names, dataServiceManager1 and deleteTableMeta, to SynRemoteAllCall.execute.
 */
package com.dranenex.rpc.call.table;

import com.dranenex.cache.client.CacheModelProxy;
import com.dranenex.cache.monitor.CacheModelWebProxy;
import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.annotation.RpcClass;
import com.dranenex.reflect.annotation.RpcMethod;
import com.dranenex.rpc.auth.RPCDBManager;
import com.dranenex.rpc.call.table.cache.FieldMetaCacheModel;
import com.dranenex.rpc.call.table.cache.TableMetaCacheModel;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.core.SynRemoteAllCall;
import com.dranenex.rpc.db.DBManager;
import com.dranenex.rpc.db.DBexecuteVoid;

import javax.persistence.EntityManager;

@RpcClass(value = "dataServiceManager1")
public class DataServiceManager {

	@RpcMethod(load = false)
	public static void start(){
		if(!RPCParam.isClientMode()){
			// 初始化数据库连接
			DBManager.initConnectManagerMap();
	
			// 动态缓存列表
			try {
				// A failed cache start is only printed, and start still returns normally.
				CacheModelWebProxy.initCacheModel(TableMetaCacheModel.class, FieldMetaCacheModel.class);
			} catch (CustomException e1) {
				System.err.println("表服务缓存启动失败！");
				e1.printStackTrace();
			}
		}
	}
	
	@RpcMethod(desc = "删除表数据", load = true)
	public static boolean deleteTableMeta(int sendType, String address, String activateKey, String tableMetaId) throws CustomException{
		new SynRemoteAllCall(){

			// Shared by the two callbacks: firstExecute sets it when the delete throws, and after
			// that localexecuteVoid does nothing.
			boolean error = false;

			@Override
			protected void localexecuteVoid(int sendType, String activateKey, String serviceName, String methodName,
					Object... params) {
				if(error) return;
				try {
					// 表服务缓存以code为键，按id删不掉，重新装入
					CacheModelWebProxy.initCacheModel(TableMetaCacheModel.class);
					FieldMetaCacheModel fieldMetaCM = CacheModelProxy.getCacheModel(FieldMetaCacheModel.class);
					fieldMetaCM.removeCache(tableMetaId);
				} catch (CustomException e) {
					e.printStackTrace();
				}
			}

			@Override
			protected boolean firstExecute(int sendType, String activateKey, String serviceName, String methodName,
					Object... params) throws CustomException {
				try {
					RPCDBManager.execute(new DBexecuteVoid() {
						
						public void execute(EntityManager manager) {
							// User rows that refer to the table's code are deleted first, because
							// the subquery reads t_table_meta, whose row the last statement
							// deletes.
							manager.createNativeQuery("delete from user_table where service_code in (select code from t_table_meta where id=?)")
								.setParameter(1, tableMetaId)
								.executeUpdate();
							
							manager.createQuery("delete from FieldMeta where tableServiceMetaId=?").setParameter(1, tableMetaId).executeUpdate();
							manager.createQuery("delete from TableMeta where id=?").setParameter(1, tableMetaId).executeUpdate();
							
						}
					});
				} catch (Exception e) {
					error = true;
					Print.error("【验证】"+e.getMessage());
					e.printStackTrace();
				}

				// Reports false to SynRemoteAllCall when the delete threw.
				return !error;
			}
		}.execute(sendType, address, activateKey, "dataServiceManager1", "deleteTableMeta", tableMetaId);

		return true;
	}
	
}
