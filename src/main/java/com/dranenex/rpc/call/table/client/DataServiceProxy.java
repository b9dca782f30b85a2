/*
 * Exposes data-service administration over RPC, including HTTP, for table metadata with its fields
 * and for datasource records. Every write runs inside RPCDBManager.execute, which passes an
 * EntityManager to a callback. Datasource deletes and updates call DBManager.removeConnect for
 * each affected id only after the database write has returned.
 */
package com.dranenex.rpc.call.table.client;

import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.annotation.RpcClass;
import com.dranenex.rpc.auth.RPCDBManager;
import com.dranenex.rpc.base.manager.IDataServiceManager;
import com.dranenex.rpc.call.table.DataServiceManager;
import com.dranenex.rpc.call.table.entity.Datasource;
import com.dranenex.rpc.call.table.entity.FieldMeta;
import com.dranenex.rpc.call.table.entity.TableMeta;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.db.DBManager;
import com.dranenex.rpc.db.DBexecuteVoid;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

@RpcClass(value = "dataServiceManager", http = true)
public class DataServiceProxy implements IDataServiceManager {

	/**
	 * Persists the table and then each field, stamping every field with the table's id, and
	 * returns that id; the fields rely on getId being set once the table is persisted.
	 */
	public String addTableMeta(TableMeta tableMeta, List<FieldMeta> fieldMetaList) throws CustomException {
		RPCDBManager.execute(new DBexecuteVoid() {

			@Override
			public void execute(EntityManager manager) throws CustomException {
				manager.persist(tableMeta);

				for (FieldMeta fieldMeta : fieldMetaList) {
					// 字段属于该表服务
					fieldMeta.setTableServiceMetaId(tableMeta.getId());
					manager.persist(fieldMeta);
				}

			}
		});
		return tableMeta.getId();
	}

	/**
	 * Synchronized on this instance, so it never runs concurrently with existsDataSource on the
	 * same proxy.
	 */
	public synchronized String addDatasource(Datasource dataSource) throws CustomException {
		RPCDBManager.execute(new DBexecuteVoid() {

			@Override
			public void execute(EntityManager manager) throws CustomException {
				manager.persist(dataSource);
			}
		});
		return dataSource.getId();
	}

	public synchronized boolean existsDataSource(String dataSourceId) {
		return DBManager.existsConnect(dataSourceId);
	}

	public void deleteTableMeta(String tableMetaId) throws CustomException {
		// Deletion is delegated to DataServiceManager with the manager key.
		DataServiceManager.deleteTableMeta(0, null, RPCParam.MANAGER_KEY, tableMetaId);
	}

	public void deleteDatasource(String id) throws CustomException {
		RPCDBManager.execute(new DBexecuteVoid() {

			@Override
			public void execute(EntityManager manager) throws CustomException {
				// A bulk JPQL delete removes the row by id without loading the entity first.
				manager.createQuery("delete from Datasource where id=?").setParameter(1, id).executeUpdate();
			}
		});
		// 丢弃已打开的连接
		DBManager.removeConnect(id);
	}

	public void updateDataSource(List<Datasource> datasourceList) throws CustomException {
		// A null or empty list returns before any database work and removes no connections.
		if (datasourceList == null || datasourceList.isEmpty())
			return;

		List<String> connectIdList = new ArrayList<String>();
		RPCDBManager.execute(new DBexecuteVoid() {

			@Override
			public void execute(EntityManager manager) throws CustomException {
				// Ids are gathered inside the callback, so if execute throws, the loop below is
				// never reached and existing connections stay open.
				for (Datasource datasource : datasourceList) {
					connectIdList.add(datasource.getId());
					// merge updates a row that exists and inserts one that does not.
					manager.merge(datasource);
				}
			}
		});

		for (String connectId : connectIdList) {
			DBManager.removeConnect(connectId);
		}

	}
}
