package com.dranenex.rpc.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranenex.rpc.TestNodes;
import com.dranenex.rpc.base.manager.IDataServiceManager;
import com.dranenex.rpc.call.client.CallProxy;
import com.dranenex.rpc.call.client.Request;
import com.dranenex.rpc.call.client.Response;
import com.dranenex.rpc.call.table.entity.Datasource;
import com.dranenex.rpc.call.table.entity.FieldMeta;
import com.dranenex.rpc.call.table.entity.TableMeta;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.db.DBManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 数据服务：数据源、表元数据、按服务码读写表数据（本JVM节点 + 独立JVM节点）
 */
public class DataServiceTest {

	private static final String DS_URL = "jdbc:mysql://127.0.0.1:3306/dranenex_rpc_ds?useUnicode=true&characterEncoding=utf8&useSSL=false";

	private static final String[] CLEAN = { "delete from t_field_meta where table_service_meta_id in (select id from t_table_meta where code like 'w7%')",
			"delete from t_table_meta where code like 'w7%'", "delete from user_table where user_id='w7user'" };

	private static Process remote;
	private static IDataServiceManager manager;
	private static String dsId;
	private static String tableId;

	@BeforeClass
	public static void start() throws Exception {
		sql(DS_URL, "drop table if exists t_w7_person",
				"create table t_w7_person (id int primary key, name varchar(50), age int)",
				"insert into t_w7_person values (1,'a',30),(2,'b',20),(3,'c',40),(4,'d',10),(5,'e',50)");
		sql(null, CLEAN);
		remote = TestNodes.startPair(TestNodes.config("t-ds-remote", 9710, 9711), 9710,
				TestNodes.config("t-ds-local", 9700, 9701, "dataServiceMaxPageSize", "3"));

		manager = CallProxy.getInstance(RPCParam.MANAGER_KEY, IDataServiceManager.class, "dataServiceManager");
		dsId = manager.addDatasource(datasource("rpc"));
		tableId = addTable("w7person");
	}

	@AfterClass
	public static void stop() throws Exception {
		TestNodes.stop(remote);
		sql(null, CLEAN);
		sql(null, "delete from t_myqdp_datasource where id='" + dsId + "'");
		sql(DS_URL, "drop table t_w7_person");
	}

	private static Datasource datasource(String password) {
		Datasource ds = new Datasource();
		ds.setDriverClass("com.mysql.jdbc.Driver");
		ds.setJdbcUrl(DS_URL);
		ds.setUserName("rpc");
		ds.setPassword(password);
		ds.setDbType("mysql");
		return ds;
	}

	private static String addTable(String code) throws Exception {
		TableMeta table = new TableMeta();
		table.setCode(code);
		table.setTableName("t_w7_person");
		table.setConnectId(dsId);
		List<FieldMeta> fields = new ArrayList<>();
		for (String name : new String[] { "id", "name", "age" }) {
			FieldMeta field = new FieldMeta();
			field.setEnName(name);
			fields.add(field);
		}
		return manager.addTableMeta(table, fields);
	}

	/** url为null时用节点的数据库 */
	private static void sql(String url, String... sqls) throws Exception {
		try (Connection c = connect(url); Statement s = c.createStatement()) {
			for (String q : sqls) {
				s.execute(q);
			}
		}
	}

	private static String one(String url, String query) throws Exception {
		try (Connection c = connect(url); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static Connection connect(String url) throws Exception {
		return url == null ? DriverManager.getConnection(DBManager.getDBUrl(), DBManager.getDBUser(), DBManager.getDBPass())
				: DriverManager.getConnection(url, "rpc", "rpc");
	}

	/** getData，port>0时发往该节点 */
	private static Response getData(int port, String code, Object... args) {
		Object[] values = new Object[9];
		values[0] = code;
		System.arraycopy(args, 0, values, 1, args.length);
		Request request = new Request(RPCParam.MANAGER_KEY, "dataService", "getData", values);
		if (port > 0) {
			request.setTo("127.0.0.1", port, 5000);
		}
		return CallProxy.call(request);
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> datas(Response response) {
		assertEquals(response.getError(), "10000", response.getStatus());
		return (List<Map<String, Object>>) ((Map<String, Object>) response.getResult()).get("datas");
	}

	private static <K, V> LinkedHashMap<K, V> map(K k, V v) {
		LinkedHashMap<K, V> map = new LinkedHashMap<>();
		map.put(k, v);
		return map;
	}

	@Test
	public void datasources() throws Exception {
		assertEquals("rpc", one(null, "select user_name from t_myqdp_datasource where id='" + dsId + "'"));
		assertTrue(manager.existsDataSource(dsId));

		Datasource ds = datasource("rpc");
		String id = manager.addDatasource(ds);
		assertTrue(manager.existsDataSource(id));
		// 更新后旧连接被丢弃，下次使用按新配置重开
		ds.setPassword("wrong");
		manager.updateDataSource(Arrays.asList(ds));
		assertEquals("wrong", one(null, "select password from t_myqdp_datasource where id='" + id + "'"));
		assertFalse(manager.existsDataSource(id));
		ds.setPassword("rpc");
		manager.updateDataSource(Arrays.asList(ds));
		assertTrue(manager.existsDataSource(id));

		manager.deleteDatasource(id);
		assertEquals(null, one(null, "select id from t_myqdp_datasource where id='" + id + "'"));
		assertFalse(manager.existsDataSource(id));
	}

	@Test
	public void tableMetaAddAndDeleteOnEveryNode() throws Exception {
		assertEquals("t_w7_person", one(null, "select table_name from t_table_meta where id='" + tableId + "'"));
		// 字段属于返回的表服务Id
		assertEquals("3", one(null, "select count(*) from t_field_meta where table_service_meta_id='" + tableId + "'"));

		String id = addTable("w7tmp");
		sql(null, "insert into user_table (user_id, service_code) values ('w7user','w7tmp')");
		// 两个节点都把该表服务读入缓存
		assertEquals(3, datas(getData(0, "w7tmp", 0, 1)).get(0).size());
		assertEquals("10000", getData(9710, "w7tmp", 0, 1).getStatus());

		manager.deleteTableMeta(id);
		assertEquals("0", one(null, "select count(*) from t_table_meta where id='" + id + "'"));
		assertEquals("0", one(null, "select count(*) from t_field_meta where table_service_meta_id='" + id + "'"));
		assertEquals("0", one(null, "select count(*) from user_table where service_code='w7tmp'"));
		assertTrue(getData(0, "w7tmp", 0, 1).getError().endsWith("表服务码【w7tmp】不存在！"));
		TestNodes.await(() -> "表服务码【w7tmp】不存在！".equals(getData(9710, "w7tmp", 0, 1).getError()), 10000);
	}

	@Test
	public void rows() throws Exception {
		// 分页、排序、总数（oldCount为-100时重新统计）
		Response page = getData(0, "w7person", 1, 2, null, null, null, map("age", "desc"), -100);
		assertEquals(Arrays.asList(40, 30), column(datas(page), "age"));
		assertEquals(5L, ((Map<?, ?>) page.getResult()).get("total"));
		// 每页条数不超过 dataServiceMaxPageSize（本节点为3，另一节点为默认2000）
		assertEquals(3, datas(getData(0, "w7person", 0, 100)).size());
		assertEquals(5, datas(getData(9710, "w7person", 0, 100)).size());
		// 条件与选列，在另一节点执行
		List<Map<String, Object>> rows = datas(getData(9710, "w7person", 0, 10, Arrays.asList("name"),
				map("age >", 15), "age < 45", map("id", "asc"), -100));
		assertEquals(Arrays.asList("a", "b", "c"), column(rows, "name"));
		assertEquals(1, rows.get(0).size());

		// 写入与更新，值按原样存入
		LinkedHashMap<String, Object> row = map("id", 6);
		row.put("name", "O'f");
		row.put("age", 60);
		assertEquals(1, CallProxy.callObjs(RPCParam.MANAGER_KEY, "dataService", "insertData", "w7person",
				Arrays.asList(row)).getResult());
		assertEquals("O'f 60", one(DS_URL, "select concat(name,' ',age) from t_w7_person where id=6"));
		LinkedHashMap<String, Object> set = map("age", 61);
		set.put("name", "C:\\f");
		assertEquals(1, CallProxy.callObjs(RPCParam.MANAGER_KEY, "dataService", "updateData", "w7person",
				set, map("id =", 6), null, null).getResult());
		assertEquals("C:\\f 61", one(DS_URL, "select concat(name,' ',age) from t_w7_person where id=6"));
	}

	@Test
	public void refusals() throws Exception {
		assertTrue(getData(0, "w7none", 0, 1).getError().endsWith("表服务码【w7none】不存在！"));
		assertTrue(getData(0, "w7person", 0, 1, Arrays.asList("id", "salary")).getError()
				.endsWith("[id, salary]中存在不可用的列名称！"));
		assertTrue(CallProxy.callObjs(RPCParam.MANAGER_KEY, "dataService", "insertData", "w7person",
				Arrays.asList(map("salary", 1))).getError().endsWith("[salary]中存在不存在的列名称！请检查"));
		assertTrue(CallProxy.callObjs(RPCParam.MANAGER_KEY, "dataService", "updateData", "w7person",
				map("salary", 1), null, null, null).getError().endsWith("[salary]中存在不可用的列名称！"));

		String count = one(DS_URL, "select count(*) from t_w7_person");
		String select = "id in (select id from t_w7_person)";
		assertEquals(select + "出现非法操作！", getData(9710, "w7person", 0, 1, null, null, select).getError());
		String delete = "1=1; delete from t_w7_person";
		assertTrue(CallProxy.callObjs(RPCParam.MANAGER_KEY, "dataService", "updateData", "w7person",
				map("age", 1), null, delete, null).getError().endsWith(delete + "出现非法操作！"));
		assertEquals(count, one(DS_URL, "select count(*) from t_w7_person"));
	}

	private static List<Object> column(List<Map<String, Object>> rows, String name) {
		List<Object> values = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			values.add(row.get(name));
		}
		return values;
	}
}
