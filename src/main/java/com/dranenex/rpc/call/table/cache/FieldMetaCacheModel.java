/*
 * Caches each table service's field metadata as a list keyed by the service id in string form.
 * init rebuilds the whole map from one projection query ordered by sort. getDB loads one id's full
 * FieldMeta entities with a parameterised query. The static helpers read through the cache proxy
 * and turn the list into either a list of enNames or a map keyed by enName. Both helpers return a
 * new empty collection when the lookup yields null.
 */
package com.dranenex.rpc.call.table.cache;

import com.dranenex.cache.client.CacheModelProxy;
import com.dranenex.cache.monitor.CacheModelWeb;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.myqdp.server.utils.exception.ExceptionUtils;
import com.dranenex.rpc.auth.RPCDBManager;
import com.dranenex.rpc.call.table.entity.FieldMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FieldMetaCacheModel extends CacheModelWeb<String, List<FieldMeta>> {

	public FieldMetaCacheModel() {
		super("字段服务表缓存");
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void init(Map<String, List<FieldMeta>> dataMap) throws CustomException {
		// Emptying the map first means ids whose rows are gone do not keep their old lists after a
		// reload.
		dataMap.clear();

		List<Object[]> list = RPCDBManager.get()
				.createQuery(
						"select tableServiceMetaId,enName,name,type,defaultValue from FieldMeta order by sort asc")
				.getResultList();

		for (Object[] ot : list) {
			// Concatenating with an empty string gives the key form, so a Long 5 becomes "5" and a
			// null id becomes "null"; callers must pass ids in this same form.
			String tableServiceId = ot[0] + "";
			List<FieldMeta> fieldList = dataMap.get(tableServiceId);
			// Rows arrive in ascending sort order, so each table's list keeps that order as fields
			// are appended.
			if (fieldList == null) {
				fieldList = new ArrayList<FieldMeta>();
				dataMap.put(tableServiceId, fieldList);
			}

			// Only these four properties come from the projection, so entries built here leave
			// every other FieldMeta property, including tableServiceMetaId, at its default, unlike
			// the full entities getDB returns.
			FieldMeta meta = new FieldMeta();
			meta.setEnName((String) ot[1]);
			meta.setName((String) ot[2]);
			meta.setType((String) ot[3]);
			meta.setDefaultValue((String) ot[4]);
			fieldList.add(meta);
		}

		super.init(dataMap);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<FieldMeta> getDB(String key) throws CustomException {
		try {
			return RPCDBManager.get().createQuery(" from FieldMeta where tableServiceMetaId=?").setParameter(1, key)
					.getResultList();
		} catch (Exception e) {
			// Any query failure reaches callers as a CustomException.
			throw ExceptionUtils.dbExceptoin2CustomException(e);
		}

	}

	public static List<FieldMeta> getFieldServiceMetaList(String tableServiceId) throws CustomException {
		return CacheModelProxy.getCacheModel(FieldMetaCacheModel.class).get(tableServiceId);
	}

	public static List<String> getEnNameList(String tableServiceId) throws CustomException {
		List<FieldMeta> list = getFieldServiceMetaList(tableServiceId);

		if (list == null)
			return new ArrayList<String>();

		List<String> enNameList = new ArrayList<String>();
		for (FieldMeta meta : list) {
			enNameList.add(meta.getEnName());
		}

		return enNameList;
	}

	public static Map<String, FieldMeta> getFieldMeta(String tableServiceId) throws CustomException {
		List<FieldMeta> list = getFieldServiceMetaList(tableServiceId);

		if (list == null)
			return new HashMap<String, FieldMeta>();

		Map<String, FieldMeta> map = new HashMap<String, FieldMeta>();
		for (FieldMeta fieldMeta : list) {
			// If two fields share an enName, the later one in sort order replaces the earlier one
			// in the map.
			map.put(fieldMeta.getEnName(), fieldMeta);
		}

		return map;
	}

}
