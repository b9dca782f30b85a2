/*
 * Serves table-backed data through cached metadata. A service code resolves to a TableMeta, which
 * holds a connection id and a table name, and to its list of allowed column names. getData,
 * insertData and updateData check the requested columns against that list before building SQL.
 * Reads go through DAO.findsExt, and writes build native statements with ? placeholders that run
 * inside DBManager.execute on the table's connection. All three methods call checkTableMeta first,
 * and getData and updateData also pass their free-text where clause through checkWhereExtend.
 */
package com.dranenex.rpc.call.table;

import com.dranenex.myqdp.server.utils.QueryResult;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.annotation.RpcClass;
import com.dranenex.reflect.annotation.RpcMethod;
import com.dranenex.reflect.annotation.RpcParam;
import com.dranenex.rpc.call.table.cache.FieldMetaCacheModel;
import com.dranenex.rpc.call.table.cache.TableMetaCacheModel;
import com.dranenex.rpc.call.table.entity.TableMeta;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.db.DAO;
import com.dranenex.rpc.db.DBManager;
import com.dranenex.rpc.db.DBexecute;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

@RpcClass(value = "dataService")
/**
 * 数据服务
 * */
public class DataService {
	
	@RpcMethod(value = "getData")
	public Map<String, Object> getData(String serviceCode, Integer first, Integer pageSize, 
			@RpcParam(canNull = true) List<String> selects, 
			@RpcParam(canNull = true) Map<String, Object> whereMap, 
			@RpcParam(canNull = true) String whereExtend, 
			@RpcParam(canNull = true) LinkedHashMap<String, String> orderMap, 
			@RpcParam(canNull = true) Integer oldCount, 
			@RpcParam(canNull = true) Boolean isAnd) throws CustomException{
		// Returns a map whose "total" entry holds the count from findsExt and whose "datas" entry
		// holds the rows.
		TableMeta tableMeta = checkTableMeta(serviceCode);
		
		List<String> fields = FieldMetaCacheModel.getEnNameList(tableMeta.getId());
		// When StringUtils.isNull reports selects as empty, every known column is selected.
		// Otherwise a single unknown name rejects the whole query.
		if(StringUtils.isNull(selects))
			selects = fields;
		else
			if(!fields.containsAll(selects)) throw new CustomException("", selects+"中存在不可用的列名称！");
			
		String countSelect = null;
		
		checkWhereExtend(whereExtend);
		
		// 上次查询的数据count
		if(oldCount==null)
			oldCount=-1;
		if(isAnd==null)
			isAnd=true;
		
		QueryResult<Map<String, Object>> q = null;
		Map<String, Object> resultMap = new LinkedHashMap<String, Object>();

		// Example: first=-5 becomes 0.
		if(first==null || first<0) first=0;

		// A pageSize that is null, 0 or above the configured maximum becomes that maximum, so a
		// page never exceeds it.
		final int maxPageSize = RPCParam.getDataServiceMaxPageSize();
		if(pageSize==null || pageSize<=0 || pageSize>maxPageSize){
			pageSize=maxPageSize;
		}
		// oldCount为-100时按-1处理
		if(oldCount==-100){
			// Only the -100 marker reaches findsExt as -1.
			oldCount=-1;
		}else if(oldCount<=0){
			// Reached for any non-positive count other than -100, including the -1 that a null
			// oldCount defaults to. For example, with a maximum of 500 a null oldCount is passed
			// on as 500. Positive counts pass unchanged.
			oldCount=maxPageSize;
		}

		try {
			if(first==null || pageSize==null || first<0 || pageSize<=0)
				q = DAO.findsExt(tableMeta.getConnectId(), tableMeta.getTableName(), selects, countSelect, 
						whereMap, -1, -1, whereExtend, orderMap, oldCount, isAnd);
			else
				q = DAO.findsExt(tableMeta.getConnectId(), tableMeta.getTableName(), selects, countSelect, 
						whereMap, first, pageSize, whereExtend, orderMap, oldCount, isAnd);
			
			System.err.println("total:"+q.getTotal()+"--实际返回总数"+q.getDatas().size());
			
			resultMap.put("total", q.getTotal());
			resultMap.put("datas", q.getDatas());
			System.err.println("返回结果总数》》》》："+q.getTotal());
		} catch (CustomException e) {
			System.err.println("服务表不存在！");
			// A CustomException whose message starts with ORA-00942 becomes an empty result, with
			// total 0 and an empty list. Any other exception is rethrown.
			if(!e.getMessage().startsWith("ORA-00942"))
				throw e;
			resultMap.put("total", 0);
			resultMap.put("datas", new ArrayList<>());
		}

		return resultMap;
	}

	public int insertData(String serviceCode, List<Map<String, Object>> insertList) throws CustomException{
		// Null or empty input is rejected before any lookup.
		if(insertList==null || insertList.isEmpty())
			throw new CustomException("", "插入的数据不能为空！请检查");
		
		TableMeta tableMeta = checkTableMeta(serviceCode);
		final List<String> fields = FieldMetaCacheModel.getEnNameList(tableMeta.getId());
		String tableName = tableMeta.getTableName();
		if(StringUtils.isNull(tableName))
			throw new CustomException("", "查询的表名不能为空！请检查");

		final List<String> insertSqlList = new ArrayList<String>();
		final List<List<Object>> insertValueList = new ArrayList<List<Object>>();
		for (Map<String, Object> map : insertList) {
			// Each row's keys must all be known columns. Rows may have different key sets, so each
			// row gets its own statement.
			if(!fields.containsAll(map.keySet()))
				throw new CustomException("", map.keySet()+"中存在不存在的列名称！请检查");
			// Example: row {A=1,B=2} for table T builds "insert into T(A , B )  values( ? , ? ) "
			// with values [1,2], following the map's key order.
			StringBuffer fieldBuffer =new StringBuffer("insert into "+tableName+"("),
					valueBuffer =new StringBuffer(" values( ");
			
			List<Object> values = new ArrayList<Object>();
			Iterator<String> insertIt = map.keySet().iterator();
			while(insertIt.hasNext()){
				String next = insertIt.next();
				fieldBuffer.append(next);
				Object value = map.get(next);
				// A single null value rejects the whole batch before anything executes.
				if(value==null) 
					throw new CustomException("", "插入字段的值不能为空");
				// 值作为参数绑定
				valueBuffer.append("?");
				values.add(value);
				if(insertIt.hasNext()){
					fieldBuffer.append(" , ");
					valueBuffer.append(" , ");
				}else{
					fieldBuffer.append(" ) ");
					valueBuffer.append(" ) ");
				}
			}
			fieldBuffer.append(valueBuffer.toString());
			insertSqlList.add(fieldBuffer.toString());
			insertValueList.add(values);
			
		}
		
		
		// Statements run in list order on the table's connection. The returned number is the count
		// of statements, not the row counts that executeUpdate reports.
		Integer result = DBManager.execute(new DBexecute<Integer>() {
			@Override
			public Integer execute(EntityManager manager) throws CustomException {
				for(int i=0; i<insertSqlList.size(); i++){
					Query query = manager.createNativeQuery(insertSqlList.get(i));
					List<Object> values = insertValueList.get(i);
					for(int j=0; j<values.size(); j++)
						query.setParameter(j+1, values.get(j));
					query.executeUpdate();
				}
				
				return insertSqlList.size();
			}
		}, tableMeta.getConnectId());
		
		return result;
	}
	
	public int updateData(String serviceCode, Map<String, Object> updateDataMap, 
			@RpcParam(canNull = true) Map<String, Object> whereMap, 
			@RpcParam(canNull = true) String whereExtend, 
			@RpcParam(canNull = true) Boolean isAnd) throws CustomException {
		TableMeta tableMeta = checkTableMeta(serviceCode);
		final List<String> fields = FieldMetaCacheModel.getEnNameList(tableMeta.getId());
		// An empty update map fails here, because the SET clause needs at least one column.
		if(updateDataMap==null || updateDataMap.isEmpty())
			throw new CustomException("", "updateMap更新记录条件不能为空");
		if(!fields.containsAll(updateDataMap.keySet()))
			throw new CustomException("", updateDataMap.keySet()+"中存在不可用的列名称！");
			
		checkWhereExtend(whereExtend);
		String tableName = tableMeta.getTableName();
		// The table name is also rejected when it is blank or the literal text "null" in any
		// letter case.
		if(tableName==null || "".equalsIgnoreCase(tableName.trim()) || "null".equalsIgnoreCase(tableName.trim()))
			throw new CustomException("", "查询的表名不能为空！");
		
		final StringBuffer updateBuffer =new StringBuffer("update "+tableName+" set ");
		final List<Object> values = new ArrayList<Object>();
		Iterator<String> updateIt = updateDataMap.keySet().iterator();
		while(updateIt.hasNext()){
			String next = updateIt.next();
			// 值作为参数绑定，null即为SQL的NULL
			updateBuffer.append(next+"=? ");
			values.add(updateDataMap.get(next));
			if(updateIt.hasNext()) updateBuffer.append(",");
		}
		// A null isAnd counts as true. Only the SET values are bound as parameters here, and the
		// where text comes whole from DAO.getWhere.
		updateBuffer.append(DAO.getWhere(whereMap, whereExtend, isAnd==null || isAnd));
		Integer result = DBManager.execute(new DBexecute<Integer>() {
			
			@Override
			public Integer execute(EntityManager manager) throws CustomException {
				Query query = manager.createNativeQuery(updateBuffer.toString());
				for(int i=0; i<values.size(); i++)
					query.setParameter(i+1, values.get(i));
				// Returns the row count from executeUpdate.
				return query.executeUpdate();
			}
		}, tableMeta.getConnectId());
		
		return result;
	}
	
	/**
	 * Looks up a service code in TableMetaCacheModel and fails on a blank code, an unknown code or
	 * a blank connection id, so callers always get a non-null TableMeta that has a connection id.
	 */
	public static TableMeta checkTableMeta(String serviceCode) throws CustomException{
		if(serviceCode==null || "".equals(serviceCode.trim()))
			throw new CustomException("", "表服务码不能为空！");
		
		TableMeta tableMeta=TableMetaCacheModel.getTableMeta(serviceCode);
		if(tableMeta==null)
			throw new CustomException("", "表服务码【"+serviceCode+"】不存在！");
		String connectId = tableMeta.getConnectId();
		if(connectId==null || "".equals(connectId.trim()))
			throw new CustomException("", "表服务码【"+serviceCode+"】连接不能为空！");
		
		return tableMeta;
	}
	
	/**
	 * Lower-cases the text and rejects it if it contains select, insert, update or delete followed
	 * by a space, while null or empty text passes. Example: "id in (Select x from t)" is rejected,
	 * and "status='A'" passes.
	 */
	public static void checkWhereExtend(String whereExtend) throws CustomException{
		if(!StringUtils.isNull(whereExtend)){
			String extenW = whereExtend.toLowerCase();
			if(extenW.indexOf("select ")>=0 
					|| extenW.indexOf("insert ")>=0
					|| extenW.indexOf("update ")>=0
					|| extenW.indexOf("delete ")>=0){
				throw new CustomException("", whereExtend+"出现非法操作！");
			}
		}
	}
	
	/**
	 * Strings that hold the names of getData, insertData and updateData.
	 */
	public static String getData = "getData";
	public static String insertData = "insertData";
	public static String updateData = "updateData";
	
}
