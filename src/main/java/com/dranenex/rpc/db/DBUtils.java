/*
 * Reads JDBC metadata from a data source chosen by connection id through DBManager. getTables
 * lists table names, and getFieldsFromTable turns each column of one table into a DBFieldMeta.
 * Both unwrap the thread's Hibernate Session to reach its JDBC Connection, and close their result
 * sets and that connection in finally. A SQLException becomes a CustomException.
 */
package com.dranenex.rpc.db;

import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.hibernate.Session;

public class DBUtils {
	public static List<DBFieldMeta> getFieldsFromTable(String connectId,String tableName) throws CustomException {
		long t = System.currentTimeMillis();
		// An empty table name is rejected before any database work.
		if(StringUtils.isNull(tableName)) throw new CustomException("","表名称不能为空！");
		String schema = null;
		if(!StringUtils.isNull(schema)){
			tableName = schema+"."+tableName;
		}
		List<DBFieldMeta> list = new ArrayList<DBFieldMeta>();
		// A null or empty id selects the default data source.
		EntityManager entityManager = DBManager.get(connectId);
		Session hibernateSession = entityManager.unwrap(Session.class);
		Connection connection = hibernateSession.connection();
		ResultSet pkSet = null;
		ResultSet fieldSet = null;
		try {
			DatabaseMetaData metaData = connection.getMetaData();
			//库中名称存为大写时（如Oracle），表名须转为大写
			if(metaData.storesUpperCaseIdentifiers()) tableName = tableName.toUpperCase();
			// A null catalog and schema match the table in any schema.
			pkSet = metaData.getPrimaryKeys(null,null,tableName);
			List<String> pk = new ArrayList<String>();//联合主键有多列
			while(pkSet.next())
			{
				// Key column names are lowercased so they compare directly with the lowercased
				// column names below. A composite key adds one entry per column.
				pk.add(pkSet.getString("COLUMN_NAME").toLowerCase());
			}
			fieldSet = metaData.getColumns(null, null,tableName, null);
			while(fieldSet.next()){
				DBFieldMeta meta = new DBFieldMeta();
				String name = fieldSet.getString("COLUMN_NAME");
				meta.setName(name.toLowerCase());//默认都小写
				meta.setPk(pk.contains(name.toLowerCase()));
				meta.setDefaultValue(fieldSet.getString("COLUMN_DEF"));
				meta.setRemark(fieldSet.getString("REMARKS"));
				meta.setType(MyQDPDBTypeUtils.getMyQDPDBType(fieldSet.getString("TYPE_NAME")));
				// A column counts as nullable unless IS_NULLABLE is "NO", so an empty (unknown)
				// value also counts as nullable.
				meta.setAbleNull(!"NO".equalsIgnoreCase(fieldSet.getString("IS_NULLABLE")));
				// A missing or non-numeric DECIMAL_DIGITS or COLUMN_SIZE becomes 0.
				meta.setAccuracy(StringUtils.toInt(fieldSet.getString("DECIMAL_DIGITS"), 0));
				meta.setLength(StringUtils.toInt(fieldSet.getString("COLUMN_SIZE"), 0));
				//有小数位的decimal等类型按小数处理
				if(meta.getType()==MyQDPDBType.Integer && meta.getAccuracy()>0) meta.setType(MyQDPDBType.Float);
				
				list.add(meta);
			}
		} catch (SQLException e) {
			System.err.println("进入查询表字段异常。。。。。。。。。。。");
			e.printStackTrace();
			throw new CustomException("11111",e.getMessage());
		}finally {
			try {
				if(fieldSet!=null){
					fieldSet.close();
				}
				if(pkSet!=null){
					pkSet.close();
				}
				if(connection!=null){
					// Closes the JDBC connection taken from the session. A failure while closing
					// is rethrown as a CustomException.
					connection.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				throw new CustomException("关闭错误",e.getMessage());
			}
		}
		// Prints the column count and elapsed milliseconds.
		System.err.println(list.size()+">>>.数据库结构时间：（"+(System.currentTimeMillis()-t)+"）");
		return list;
	}
	
	
	public static List<String> getTables(String connectId) throws CustomException{
		long t = System.currentTimeMillis();
		String schema = null;
		List<String> list = new ArrayList<String>();
		EntityManager entityManager = DBManager.get(connectId);
		Session hibernateSession = entityManager.unwrap(Session.class);
		Connection connection = hibernateSession.connection();
		ResultSet tableSet = null;
		try {
			DatabaseMetaData metaData = connection.getMetaData();
			
			// Null filters match every table name of every type in every catalog and schema.
			tableSet = metaData.getTables(null, null, null, null);
			while(tableSet.next()){
				String name = tableSet.getString("TABLE_NAME");
				list.add(name);
			}
		} catch (SQLException e) {
			System.err.println("进入查询表字段异常。。。。。。。。。。。");
			e.printStackTrace();
			throw new CustomException("11111",e.getMessage());
		}finally {
			try {
				if(tableSet!=null){
					tableSet.close();
				}
				if(connection!=null){
					connection.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				throw new CustomException("关闭错误",e.getMessage());
			}
		}
		System.err.println(list.size()+">>>.数据库结构时间：（"+(System.currentTimeMillis()-t)+"）");
		return list;
	}
	
	
	public static void main(String[] args) throws CustomException {
		// Runs against the default data source.
		List<String> tables = getTables(null);
		System.out.println("表==="+tables);
		List<DBFieldMeta> fields = getFieldsFromTable(null, "t_user");
		System.out.println("字段："+fields);
	}
}
