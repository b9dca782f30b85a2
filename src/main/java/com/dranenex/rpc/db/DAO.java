/*
 * Builds native SQL from table names, column lists and condition maps, and runs it through
 * EntityManagers that DBManager returns for a connection id. getFieldsFromTable reads column names
 * from JDBC metadata, and findsExt uses it when no column list is given. findsExt then optionally
 * counts, pages and turns each row into a column-to-value map via toValue. Inserts bind values as
 * positional parameters, while findsExt, updateExt and deleteExt place condition values into the
 * SQL text through getWhere and escapeSqlValue. Writes run as DBexecute callbacks inside
 * DBManager.execute, and overloads without a connection id pass null.
 */
package com.dranenex.rpc.db;

import com.dranenex.myqdp.server.utils.QueryResult;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.myqdp.server.utils.exception.CustomRunTimeException;
import com.dranenex.myqdp.server.utils.exception.ExceptionUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.hibernate.Session;

/**
 * 基于原生 SQL 的通用数据访问方法
 */
public class DAO {
	/**
	 * 
	 *<b>方法名称：</b>DAO.java.getFieldsFromTable<br>
	 *<b>方法说明：</b>(取得表的字段名称)  <br>
	 *<b>参        数：</b>@param connectId 连接ID
	 *<b>参        数：</b>@param tableName 表名
	 *<b>参        数：</b>@param schema 模式名，可为空
	 *<b>参        数：</b>@return
	 *<b>参        数：</b>@throws CustomException
	 */
	public static List<String> getFieldsFromTable(String connectId, String tableName, String schema) throws CustomException{
		// Start time, used only for the elapsed-time log line before returning.
		long t = System.currentTimeMillis();
		if(StringUtils.isNull(connectId)){
			throw new CustomException("", "连接Id不能为空");
		}
		if(StringUtils.isNull(tableName)){
			throw new CustomException("", "表名称不能为空！");
		}
		if(StringUtils.isNull(schema)){
			// A blank schema becomes null, which JDBC metadata treats as "do not narrow the search
			// by schema".
			schema = null;
		}
		System.err.println("tableName==="+tableName);
		List<String> list = new ArrayList<String>();
		EntityManager em = DBManager.get(connectId);
		if(em == null){
			throw new CustomException("", "连接【"+connectId+"】不存在！");
		}
		Session s = em.unwrap(Session.class); 
		// This connection is closed in the finally block together with the result set.
		Connection conn = s.connection();
		
		
		ResultSet rs = null;
		try {
			DatabaseMetaData metaData;
			metaData = conn.getMetaData();
			//库中名称存为大写时（如Oracle），表名及模式名必须转变为大写
			if(metaData.storesUpperCaseIdentifiers()){
				tableName  = tableName.toUpperCase();
				schema = schema == null ? null : schema.toUpperCase();
			}
			//MySQL的库对应catalog，其他数据库对应schema
			boolean isSchema = metaData.supportsSchemasInTableDefinitions();
			// The table argument is a JDBC name pattern, and the null column pattern selects every
			// column. A table that does not exist yields an empty list rather than an exception.
			rs = metaData.getColumns(isSchema ? null : schema, isSchema ? schema : null, tableName, null);
			while(rs.next()){
		        String name = rs.getString("COLUMN_NAME");
		        // Names are trimmed and lowercased, e.g. "USER_NAME " becomes "user_name".
		        list.add(name.trim().toLowerCase());
			}
		} catch (SQLException e) {
			//表或者字段不存在！
			System.err.println("进入查询表字段异常。。。。。。。。。。。");
			e.printStackTrace();
			throw new CustomException("11111", e.getMessage());
		}finally{
			try {
				if (rs != null) {
					rs.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				// An exception thrown from this finally block replaces any exception or result
				// from the try block.
				throw new CustomException("关闭错误",e.getMessage());
			}

		}
		System.err.println(list.size()+">>>.数据库结构时间：（"+(System.currentTimeMillis()-t)+"）");
		return list;
	}
	

	/**
	 * 
	 * <b>方法名称：</b>DAO.java.findsExt<br>
	 * <b>方法说明：</b>(扩展自带中表格查询方法)  <br>
	 * <b>参        数：</b>@param tableName 表名称
	 * <b>参        数：</b>@param selectList 查询的字段
	 * <b>参        数：</b>@param countSelect 统计的字段数（有时有的sql的语句的count(*)及count('1')执行起来有性能差别，此处自己可根据需要设定，默认为*）
	 * <b>参        数：</b>@param whereMap 查询条件
	 * <b>参        数：</b>@param firstIndex 开始位置
	 * <b>参        数：</b>@param pageSize 条数大小
	 * <b>参        数：</b>@param extendWhere 扩展查询条件，如in ('11','22')
	 * <b>参        数：</b>@param orderMap 排序
	 * <b>参        数：</b>@param oldCount 已知的总条数，小于0时重新统计
	 * <b>参        数：</b>@param isAndConnect 
	 * <b>参        数：</b>@return
	 * <b>参        数：</b>@throws CustomException
	 */
	public static QueryResult<Map<String,Object>>  findsExt(String tableName,List<String> selectList,String countSelect, Map<String,Object> whereMap,int firstIndex,int pageSize,String extendWhere,LinkedHashMap<String,String> orderMap,int oldCount, boolean isAndConnect) throws CustomException{
		// Delegates with a null connection id.
		return findsExt(null, tableName, selectList, countSelect, whereMap, firstIndex, pageSize, extendWhere, orderMap,oldCount, isAndConnect);
	}
	
	/**
	 * 
	 * <b>方法名称：</b>DAO.java.findsExt<br>
	 * <b>方法说明：</b>(扩展自带中查询的方法)  <br>
	 * <b>参        数：</b>@param connectId：连接配置的名称
	 * <b>参        数：</b>@param tableName：表名称
	 * <b>参        数：</b>@param selectList：查询的字段
	 * <b>参        数：</b>@param countSelect：统计的字段数（有时有的sql的语句的count(*)及count('1')执行起来有性能差别，此处自己可根据需要设定，默认为*）
	 * <b>参        数：</b>@param whereMap：查询条件
	 * <b>参        数：</b>@param firstIndex：开始位置
	 * <b>参        数：</b>@param pageSize:条数大小
	 * <b>参        数：</b>@param extendWhere：扩展查询条件，如in ('11','22')
	 * <b>参        数：</b>@param orderMap：为排序的字段
	 * <b>参        数：</b>@param oldCount：已知的总条数，小于0时重新统计
	 * <b>参        数：</b>@param isAndConnect：连接方式，true为and,false为or
	 * <b>参        数：</b>@return
	 * <b>参        数：</b>@throws CustomException
	 */
	public static QueryResult<Map<String,Object>>  findsExt(String connectId,String tableName,List<String> selectList, String countSelect,Map<String,Object> whereMap,int firstIndex,int pageSize,String extendWhere,LinkedHashMap<String,String> orderMap,int oldCount,boolean isAndConnect) throws CustomException{
		// Rejects null, blank, or the literal text "null" in any letter case.
		if(tableName == null || "".equalsIgnoreCase(tableName.trim()) || "null".equalsIgnoreCase(tableName.trim())){
			throw new CustomException("", "查询的表名不能为空！");
		}
		EntityManager em = DBManager.get(connectId);
		
		if(selectList == null || selectList.isEmpty()){
			// Without an explicit column list, every column of the table is selected. The ""
			// schema is turned into null by getFieldsFromTable.
			selectList =  getFieldsFromTable(connectId, tableName, "");//配置里 数据库可以不区分大小写
			if(selectList == null || selectList.isEmpty()){
				throw new CustomException("","表【"+tableName+"】不存在！");
			}
		}
		
		// The HashSet removes duplicates but loses the caller's order. This one list drives both
		// the SELECT text and the row-array indexes below, so they stay aligned.
		selectList = new ArrayList<String>(new HashSet<String>(selectList));//去掉重复的字段
		// List.toString gives "[a, b]", which becomes "a, b".
		String select = selectList.toString().replace("[", "").replace("]", "");
		String where = getWhere(whereMap, extendWhere, isAndConnect);
		if(StringUtils.isNull(countSelect)){
			countSelect="*";
		}else if(countSelect.indexOf("distinct ")!=-1){
			// A countSelect such as "distinct id" gives count(distinct id) and also makes the row
			// query select " distinct a, b".
			select = " distinct "+select;
		}
		
		List<Map<String,Object>> listMap = new ArrayList<Map<String,Object>>();
		//总记录条数
		long count = oldCount;
		boolean isSerachCount = false;
		try {
			// 取得 总记录条数
			if(firstIndex >=0 && pageSize > 0 && oldCount < 0){
				String countSql = "select count("+countSelect+") from " + tableName + where;
				Object countBbj = em.createNativeQuery(countSql).getSingleResult();
				// Drivers return the count as different Number types, and any of them is reduced
				// to a long. Any other type leaves count at oldCount.
				if(countBbj instanceof BigDecimal){
					count =  ((BigDecimal)countBbj).longValue();
				}else if(countBbj instanceof Number){
					count= ((Number)countBbj).longValue();
				}
				isSerachCount =true;
			}
			
			//如果需要查询总条数且总条数小于等于0，则直接返回空的结果集
			if(isSerachCount && count<=0){
				// A counted total of zero returns an empty list without running the row query.
				return new QueryResult<Map<String, Object>>(listMap, count);
			}

			//如果是单个字段，返回值直接返回单个对象；多个直接返回多个对象数组，防止查询一个字段时对象不能转成对象数组异常
			String sql = "select "+select+" from " + tableName + where +StringUtils.map2OrderBy(orderMap);
			Query query  = em.createNativeQuery(sql);
			//如果firstIndex<0或pageSize<=0，则表示查询全部数据
			if(firstIndex>=0 && pageSize>0){
				// Skipping this line returns all rows, which happens when firstIndex is negative
				// or pageSize is zero or less.
				query.setFirstResult(firstIndex).setMaxResults(pageSize);
			}
			if(selectList.size()==1){
				List<Object> list = query.getResultList();
				Map<String, Object> map;
				for(Object os :list){
					map = new LinkedHashMap<String, Object>();
					// A single-column native query may yield plain values or one-element arrays,
					// so both are accepted.
					if(os instanceof Object[]){
						os = ((Object[])os)[0];
					}
					map.put(selectList.get(0), toValue(os));	
					listMap.add(map);
				}
			}else{
				List<Object[]> list = query.getResultList();
				for(Object[] os :list){
					Map<String, Object> map = new LinkedHashMap<String, Object>();
					for (int index =0;index < selectList.size();index++) {
						// Position index in the row array matches selectList.get(index) because
						// the SELECT list was built from the same list.
						map.put(selectList.get(index), toValue(os[index]));	
					}
					listMap.add(map);
				}	
			}
		} catch (Exception e) {
			// Any failure inside the query phase, including conversion errors from toValue, is
			// converted by ExceptionUtils.
			throw ExceptionUtils.dbExceptoin2CustomException(e);
		}
		
		return new QueryResult<Map<String, Object>>(listMap, count);
	}
	
	/**
	 * 
	 *<b>方法名称：</b>DAO.java.adds<br>
	 *<b>方法说明：</b>(增加)  <br>
	 *<b>参        数：</b>@param tableName 表名
	 *<b>参        数：</b>@param insertFieldList  需要插入的字段
	 *<b>参        数：</b>@param insertDataList  对应各字段的插入数据
	 *<b>参        数：</b>@return
	 *<b>参        数：</b>@throws CustomException
	 */
	public static int adds(String tableName,List<String> insertFieldList,List<List<Object>> insertDataList) throws CustomException{
		// Delegates with a null connection id.
		return adds(null, tableName, insertFieldList, insertDataList);
	}
	
	/**
	 * 
	 *<b>方法名称：</b>DAO.java.adds<br>
	 *<b>方法说明：</b>(增加)  <br>
	 *<b>参        数：</b>@param connectId 连接ID
	 *<b>参        数：</b>@param tableName 表名
	 *<b>参        数：</b>@param insertFieldList  需要插入的字段
	 *<b>参        数：</b>@param insertDataList  对应各字段的插入数据
	 *<b>参        数：</b>@return
	 *<b>参        数：</b>@throws CustomException
	 */
	public static int adds(String connectId,String tableName,List<String> insertFieldList,List<List<Object>> insertDataList) throws CustomException{
		if(tableName == null || "".equalsIgnoreCase(tableName.trim()) || "null".equalsIgnoreCase(tableName.trim())){
			throw new CustomException("", "查询的表名不能为空！");
		}
		
		// Columns [a,b,c] give "insert into t (a,b,c) values(?,?,?)". An empty column list gives
		// num 0, which the next overload rejects.
		StringBuffer fieldBuffer = new StringBuffer("insert into "+tableName+" (");
		StringBuffer valueBuffer = new StringBuffer(" values(");
		int num =insertFieldList.size();
		for(int i=0 ; i<num;i++){
			fieldBuffer.append(insertFieldList.get(i));
			valueBuffer.append("?");
			if(i!=num-1){
				fieldBuffer.append(",");
				valueBuffer.append(",");
			}
		}
		fieldBuffer.append(")");
		valueBuffer.append(")");
		fieldBuffer.append(valueBuffer);
		String sql = fieldBuffer.toString();
		// Passing num as fieldCount makes every data row be checked against the column count.
		return adds(connectId, num, sql, insertDataList);
	}

	
	
	/**
	 * 
	 *<b>方法名称：</b>DAO.java.adds<br>
	 *<b>方法说明：</b>(增加)  <br>
	 *<b>参        数：</b>@param fieldCount 字段个数
	 *<b>参        数：</b>@param sql 调用方式："insert into "+tableName+" (username,password,status,age) values(?,?,?,?)"
	 *<b>参        数：</b>@param insertDataList 参数(代表几条数据)：{{"kk","9999","0",25},{"qq","9999","0",25}}
	 *<b>参        数：</b>@return
	 *<b>参        数：</b>@throws CustomException
	 */
	public static int adds(final int fieldCount, final String sql, final List<List<Object>> insertDataList) throws CustomException{
		// Delegates with a null connection id.
		return adds(null, fieldCount, sql, insertDataList);
	}
	
	/**
	 * 
	 *<b>方法名称：</b>DAO.java.adds<br>
	 *<b>方法说明：</b>(增加)  <br>
	 *<b>参        数：</b>@param connectId 连接ID
	 *<b>参        数：</b>@param fieldCount 字段个数		检查字段与值 得个数是否对应
	 *<b>参        数：</b>@param sql 调用方式："insert into "+tableName+" (username,password,status,age) values(?,?,?,?)"
	 *<b>参        数：</b>@param insertDataList 参数(代表几条数据)：{{"kk","9999","0",25},{"qq","9999","0",25}}
	 *<b>参        数：</b>@return
	 *<b>参        数：</b>@throws CustomException
	 */
	public static int adds(final String connectId,final int fieldCount, final String sql, final List<List<Object>> insertDataList) throws CustomException{
		if(StringUtils.isNull(sql)){
			throw new CustomException("", "sql查询的不能为空！");
		}
		if(fieldCount <= 0){
			throw new CustomException("", "字段的个数不能为"+fieldCount);
		}
		// The statement runs inside DBManager.execute, which supplies the EntityManager for
		// connectId.
		return DBManager.execute(new DBexecute<Integer>(){
			@Override
			public Integer execute(EntityManager em) throws CustomException {
				// One Query is reused for every row, and setParameter overwrites the 1-based
				// positions before each executeUpdate.
				Query query = em.createNativeQuery(sql);
				for(List<Object> data :insertDataList){
					if(data.size() != fieldCount){
						// Rows before a mismatched one have already been executed on this
						// EntityManager by the time this is thrown.
						throw new CustomException("", "字段的个数【"+fieldCount+"】与值的个数【"+data.size()+"】不相等！"+"执行sql语句："+sql+"  值为："+data);
					}
					for (int i =0;i < data.size();i++) {
						query.setParameter(i+1, data.get(i));
					}
					query.executeUpdate();
				}
				// Returns the number of rows in the list, not the sum of executeUpdate results. An
				// empty list returns 0 without running anything.
				return 	insertDataList.size();
			}	
		},connectId);	
	}
	/**
	 * 
	 *<b>方法名称：</b>DAO.java.updateExt<br>
	 *<b>方法说明：</b>(扩展update更新方法)  <br>
	 *<b>参        数：</b>@param connectId 连接ID，没有时传空即可
	 *<b>参        数：</b>@param tableName 表名
	 *<b>参        数：</b>@param updateMap 为更新的字段
	 *<b>参        数：</b>@param whereMap 
	 *<b>参        数：</b>@param extendWhere
	 *<b>参        数：</b>@param isAndConnect
	 *<b>参        数：</b>@return
	 *<b>参        数：</b>@throws CustomException
	 */
	public static int updateExt(final String connectId,final String tableName,final Map<String,Object> updateMap,final  Map<String,Object> whereMap,final String extendWhere,boolean isAndConnect) throws CustomException{
		if(StringUtils.isNull(tableName)){
			throw new CustomException("", "查询的表名不能为空！");
		}
		StringBuffer updateBuffer = new StringBuffer("update "+tableName+" set ");
		Iterator<String> updateIt = updateMap.keySet().iterator();
		String next ;
		while (updateIt.hasNext()) {
			next = updateIt.next();
			// Each value is quoted and escaped, e.g. {name: O'Neil, age: 5} gives "name='O''Neil'
			// ,age='5' ". A null value becomes the text null inside quotes.
			updateBuffer.append(next+"='"+escapeSqlValue(updateMap.get(next))+"' ");
			if(updateIt.hasNext()){
				updateBuffer.append(",");
			}
		}
		// With no whereMap entries and a blank extendWhere, no WHERE clause is added and the
		// update touches every row.
		updateBuffer.append(getWhere(whereMap, extendWhere, isAndConnect));
		return DBManager.execute(new DBexecute<Integer>(){
			@Override
			public Integer execute(EntityManager em) {
				// Returns the affected-row count reported by the database.
				return em.createNativeQuery(updateBuffer.toString()).executeUpdate();	
			}	
		},connectId);
	}	
	
	
	/**
	 * 
	 *<b>方法名称：</b>DAO.java.deleteExt<br>
	 *<b>方法说明：</b>(删除)  <br>
	 *<b>参        数：</b>@param tableName 表名称
	 *<b>参        数：</b>@param whereMap 删除的条件
	 *<b>参        数：</b>@param extendWhere   	 扩展的删除条件
	 *<b>参        数：</b>@param isAndConnect 连接方式，true代表and，false代表or
	 *<b>参        数：</b>@return 返回删除的数据条数
	 *<b>参        数：</b>@throws CustomException
	 */
	public static int deleteExt(String connectId,final String tableName,final  Map<String,Object> whereMap,String extendWhere,boolean isAndConnect) throws CustomException{
		if(StringUtils.isNull(tableName)){
			throw new CustomException("", "查询的表名不能为空！");
		}
		StringBuffer deleteBuffer = new StringBuffer("delete from "+tableName+" ");
		// As with updateExt, empty conditions produce no WHERE clause, so every row is deleted.
		deleteBuffer.append(getWhere(whereMap, extendWhere, isAndConnect));
		return DBManager.execute(new DBexecute<Integer>(){
			@Override
			public Integer execute(EntityManager em){
				return em.createNativeQuery(deleteBuffer.toString()).executeUpdate();	
			}	
		},connectId);
	}
	/**
	 * 
	 * <li>方法名：		getWhere
	 * <li>@param whereMap
	 * <li>@param extendWhere
	 * <li>@param isAndConnect
	 * <li>@return
	 * <li>返回值：		String
	 * <li>说明：		获得where子句
	 */
	public static String getWhere(Map<String,Object> whereMap, String extendWhere, boolean isAndConnect){
		String where = "";
		
		// The connector is placed between map conditions and before extendWhere when extendWhere
		// has none of its own.
		String condtionConnect = isAndConnect ? " and " : " or ";
		if(whereMap != null && !whereMap.isEmpty()){
			where = " where ";
			// After this loop, the last four characters are cut. This drops "and " from a trailing
			// " and ", or all of a trailing " or ".
			for (String key : whereMap.keySet()) {
				// The key carries the column and operator. {"id in": "('1','2')"} gives "id in
				// ('1','2')", while {"name =": "a"} gives "name = 'a' ".
				if(key.indexOf(" in")!= -1){// 如果是in的话，则不需要加单引号,且后面的参数需要自己控制传入数据的格式
					where += key + " "+whereMap.get(key) + condtionConnect;
				}else{
					where += key + " '"+ escapeSqlValue(whereMap.get(key)) + "' " + condtionConnect;
				}
			}
			where = where.substring(0, where.length()-4);
		}
		
		
		//where扩展查询条件不为空
		if(!StringUtils.isNull(extendWhere)){
			extendWhere = extendWhere.trim();
			// A leading "where" in any letter case is removed, e.g. "WHERE a=1" becomes " a=1".
			if(extendWhere.length()>5 && "where".equals(extendWhere.substring(0, 5).toLowerCase())){
				extendWhere = extendWhere.substring(5);
			}
			if(StringUtils.isNull(where)){
				where = " where ";
				extendWhere = extendWhere.trim();
				// With no map conditions, a leading lowercase "and " or "or " is replaced by a
				// space. So "and x=1" becomes " where  x=1".
				extendWhere = extendWhere.startsWith("and ") ? extendWhere.replaceFirst("and "," ") :extendWhere;
				extendWhere = extendWhere.startsWith("or ") ? extendWhere.replaceFirst("or "," ") :extendWhere;
			}else{
				// With map conditions present, the connector is prepended unless the text already
				// starts with "and " or "or ". For example, "b>2" becomes "  and  b>2".
				extendWhere = (!extendWhere.startsWith("and ") && !extendWhere.startsWith("or ")) ?" "+condtionConnect +" "+extendWhere : extendWhere;
			}
			where +=extendWhere;
		}
		return where;
	}
	
	/**
	 * 将放入单引号中的值里的单引号转义，防止拼接的SQL被改写
	 */
	private static String escapeSqlValue(Object value){
		// Doubling quotes keeps the value inside its surrounding single quotes, e.g. O'Neil
		// becomes O''Neil. String.valueOf turns null into the text null.
		return String.valueOf(value).replace("'", "''");
	}
	
	/**
	 * 
	 * <li>方法名：		toValue
	 * <li>@param value
	 * <li>@return
	 * <li>返回值：		Object
	 * <li>说明：		转换成值
	 */
	private static Object toValue(Object value){
		// Null becomes an empty string, which falls through to the final return.
		if(value == null){
			value = "";
		}else if(value instanceof String){
			return value;
		}else if(value instanceof Blob){
			return blobToBytes((Blob)value);
		}else if(value instanceof Clob){
			Clob clob = ((Clob)value);
			// Reads the whole Clob as a String, with its length cast to int. On SQLException the
			// Clob object itself is returned.
			try {
				//Clob 的位置从1开始
				return clob.getSubString(1, (int)clob.length());
			} catch (SQLException e) {
				e.printStackTrace();
				return value;
			}
		}else if(value instanceof Timestamp){
			// 时间戳
			return timeStampToString((Timestamp)value);
		}else if(value instanceof Date){
			//时间  
			return dataToString((Date)value);
		}else if(value instanceof Time){
			Time time = (Time)value;
			return time.toLocaleString();
		}
		return value;
	}
	
	/**
	 * Allocates an array of the blob's length and loops because read may return fewer bytes than
	 * asked, e.g. 8 then 2 for a 10-byte blob. The loop ends when the array is full or the stream
	 * reports end of data.
	 */
	private static byte[] blobToBytes(Blob blob) {
		BufferedInputStream is = null;
		try {
			is = new BufferedInputStream(blob.getBinaryStream());
			byte[] bytes = new byte[(int) blob.length()];
			int offset = 0;
			int read = 0;

			int len = bytes.length;
			while (offset < len
					&& (read = is.read(bytes, offset, len - offset)) >= 0) {
				offset += read;
			}

			return bytes;
		} catch (Exception e) {
			//读取失败时抛出，不能当作空值返回
			throw new CustomRunTimeException(e);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				is = null;
			} catch (IOException e) {
				// A close failure is only printed, so the bytes already read are still returned.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Delegates to Date.toString.
	 */
	private static String dataToString(Date data) {
		return data.toString();
	}

	/**
	 * Delegates to Timestamp.toString.
	 */
	private static String timeStampToString(Timestamp timestamp) {
		return timestamp.toString();
	}
	
	/**
	 * Fills an array sized by the Clob's length from its ASCII stream, using the same loop as
	 * blobToBytes. A read failure returns null.
	 */
	private static byte[] clobToBytes(Clob clob) {
		BufferedInputStream is = null;
		try {
			is = new BufferedInputStream(clob.getAsciiStream());
			byte[] bytes = new byte[(int) clob.length()];
			int offset = 0;
			int read = 0;

			int len = bytes.length;
			while (offset < len
					&& (read = is.read(bytes, offset, len - offset)) >= 0) {
				offset += read;
			}

			return bytes;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				is = null;
			} catch (IOException e) {
				// A return inside finally replaces the result of the try block, so a close failure
				// yields null even after a full read.
				return null;
			}
		}
	}
}
