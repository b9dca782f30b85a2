/*
 * Caches TableMeta entries keyed by code, limited to RPCParam's table group whenever one is set.
 * init reloads every matching row, and getDB fetches a single code with the same group rule.
 */
package com.dranenex.rpc.call.table.cache;

import com.dranenex.cache.client.CacheModelProxy;
import com.dranenex.cache.monitor.CacheModelWeb;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.auth.RPCDBManager;
import com.dranenex.rpc.call.table.entity.TableMeta;
import com.dranenex.rpc.core.RPCParam;

import java.util.List;
import java.util.Map;

public class TableMetaCacheModel extends CacheModelWeb<String, TableMeta> {

	public TableMetaCacheModel() {
		super("数据服务表缓存");
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void init(Map<String, TableMeta> dataMap) throws CustomException {
		dataMap.clear();
		String where = "";
		if (!StringUtils.isNull(RPCParam.getTableGroup())) {
			where = " where tableGroup='" + RPCParam.getTableGroup() + "'";
		}
		List<TableMeta> list = RPCDBManager.get().createQuery("from TableMeta " + where).getResultList();
		for (TableMeta meta : list) {
			// One entry per code, and a later row with an equal code replaces the earlier one.
			dataMap.put(meta.getCode(), meta);
		}
		super.init(dataMap);
	}

	public static TableMeta getTableMeta(String code) throws CustomException {
		return CacheModelProxy.getCacheModel(TableMetaCacheModel.class).get(code);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected TableMeta getDB(String key) throws CustomException {

		// With a group configured, a code that exists only under another group is not found and
		// yields null.
		if (!StringUtils.isNull(RPCParam.getTableGroup())) {
			try {
				return (TableMeta) RPCDBManager.get()
						.createQuery("from TableMeta where code=? and tableGroup=?")
						.setParameter(1, key)
						.setParameter(2, RPCParam.getTableGroup())
						.getSingleResult();
			} catch (Exception e) {
				// getSingleResult throws when nothing matches and when several rows match, so a
				// missing code and an ambiguous code both come back as null.
				return null;
			}
		}

		try {
			return (TableMeta) RPCDBManager.get()
					.createQuery("from TableMeta where code=?")
					.setParameter(1, key)
					.getSingleResult();
		} catch (Exception e) {
			// Without a group filter, two tables sharing a code also fall into this catch and
			// yield null.
			return null;
		}
	}

}
