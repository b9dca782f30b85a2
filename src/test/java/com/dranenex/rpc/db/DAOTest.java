/*
 * Exercises paged queries, table-name checks, entity-to-column mapping and table metadata against
 * a live database reached through TestDB. A fixed 12-row table is rebuilt once before the class
 * runs. The paging test depends on its exact contents, while the metadata tests read column lists
 * and types from it, from a second schema and from a table created on the spot.
 */
package com.dranenex.rpc.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dranenex.jpa.utils.JPAUtls;
import com.dranenex.myqdp.server.utils.QueryResult;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.junit.BeforeClass;
import org.junit.Test;

public class DAOTest {

	/** 12行：id 1..12，name n+id，id能被3整除的grp为b，其余为a */
	@BeforeClass
	public static void createTable() throws Exception {
		// The create is conditional and the delete clears rows left by earlier runs, so each run
		// starts from the same 12 rows.
		TestDB.update("create table if not exists t_test_page (id int primary key, name varchar(20), grp varchar(10))",
				"delete from t_test_page");
		for (int i = 1; i <= 12; i++) {
			// Example: i=3 inserts (3,'n3','b') and i=4 inserts (4,'n4','a'), giving 8 rows in
			// group a and 4 rows (3,6,9,12) in group b.
			TestDB.update("insert into t_test_page values (" + i + ",'n" + i + "','" + (i % 3 == 0 ? "b" : "a") + "')");
		}
	}

	/**
	 * Collects one column from every returned row in result order, so the assertions check
	 * ordering as well as values.
	 */
	private static List<Object> column(QueryResult<Map<String, Object>> q, String name) {
		List<Object> list = new ArrayList<Object>();
		for (Map<String, Object> row : q.getDatas()) {
			list.add(row.get(name));
		}
		return list;
	}

	@Test
	public void pageHasTotalWhereAndOrder() throws CustomException {
		Map<String, Object> where = new HashMap<String, Object>();
		where.put("grp =", "a");
		LinkedHashMap<String, String> order = new LinkedHashMap<String, String>();
		order.put("id", "desc");
		// grp为a且id>1：11,10,8,7,5,4,2，取第3条起的3条
		QueryResult<Map<String, Object>> q = DAO.findsExt(null, "t_test_page", Arrays.asList("id", "name"), null,
				where, 2, 3, "id > 1", order, -1, true);
		// 7 is the count of all matching rows, while the page itself holds only 3.
		assertEquals(7, q.getTotal());
		assertEquals(Arrays.<Object>asList(8, 7, 5), column(q, "id"));
		assertEquals(Arrays.<Object>asList("n8", "n7", "n5"), column(q, "name"));

		// 单个字段、or连接、不分页
		where.clear();
		where.put("grp =", "b");
		// Putting an existing key replaces the direction and keeps the key's place in the
		// LinkedHashMap.
		order.put("id", "asc");
		// -1 for both paging arguments returns every row. With false the extra condition widens
		// the where instead of narrowing it, so grp b (3,6,9,12) plus id 1 gives five names.
		q = DAO.findsExt(null, "t_test_page", Arrays.asList("name"), null, where, -1, -1, "id = 1", order, -1, false);
		assertEquals(Arrays.<Object>asList("n1", "n3", "n6", "n9", "n12"), column(q, "name"));
	}

	@Test
	public void emptyTableNameIsRefused() throws Exception {
		// Null, empty, whitespace-only and the literal text "null" must all be refused.
		for (String tableName : new String[] { null, "", "  ", "null" }) {
			try {
				DAO.findsExt(null, tableName, Arrays.asList("id"), null, null, 0, 10, null, null, -1, true);
				fail(tableName);
			} catch (CustomException e) {
				assertTrue(e.getMessage().contains("表名不能为空"));
			}
		}
		// Confirms that the refused calls left the table at its 12 rows.
		assertEquals(12, TestDB.count("select count(*) from t_test_page"));
	}

	@Entity
	@Table(name = "t_test_page")
	static class PageRow implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		@Id
		int id;
		@Column(name = "name")
		String userName;
		@Transient
		String note;
	}

	@Entity
	@Table(name = "t_test_page")
	static class NoColumnRow {
		static int total;
		@Transient
		String note;
	}

	@Test
	public void entityMapsOnlyPersistentFields() throws CustomException {
		PageRow row = new PageRow();
		row.id = 5;
		row.userName = "n5";
		row.note = "x";
		// Keys are column names ("name", not "userName") in field declaration order, with the
		// transient note left out.
		assertEquals(Arrays.asList("id", "name"), new ArrayList<String>(JPAUtls.getDBFieldMap(PageRow.class).keySet()));
		// object2Map drops the transient field, so only id and name remain.
		assertEquals(2, JPAUtls.object2Map(row).size());
		// 第二次调用同样报错，不返回缓存的空映射
		for (int i = 0; i < 2; i++) {
			try {
				JPAUtls.getDBFieldMap(NoColumnRow.class);
				fail();
			} catch (CustomException e) {
				assertTrue(e.getMessage().contains("没有数据库映射属性"));
			}
		}
	}

	@Test
	public void fieldsFromTableInSchema() throws Exception {
		// This statement creates only the table; the dranenex_rpc_ds schema itself is created in
		// DBManagerTest.
		TestDB.update("create table if not exists dranenex_rpc_ds.t_test_ds (id int primary key)");
		// An empty schema argument reads the default database and returns columns in table order.
		assertEquals(Arrays.asList("id", "name", "grp"), DAO.getFieldsFromTable("dranenex.rpc", "t_test_page", ""));
		// t_test_ds 只在 dranenex_rpc_ds 中
		assertEquals(Arrays.asList("id"), DAO.getFieldsFromTable("dranenex.rpc", "t_test_ds", "dranenex_rpc_ds"));
	}

	@Test
	public void fieldMetaHasKeysAndTypes() throws Exception {
		// The composite key (a, b) checks that every key column reports isPk, not only the first.
		TestDB.update("create table if not exists t_test_meta (a int, b varchar(10), c decimal(10,2), d longtext, e longblob,"
				+ " primary key (a, b))");
		Map<String, DBFieldMeta> metas = new HashMap<String, DBFieldMeta>();
		for (DBFieldMeta meta : DBUtils.getFieldsFromTable(null, "t_test_meta")) {
			metas.put(meta.getName(), meta);
		}
		assertTrue(metas.get("a").isPk());
		assertTrue(metas.get("b").isPk());
		assertFalse(metas.get("c").isPk());
		assertEquals(MyQDPDBType.Float, metas.get("c").getType());
		assertEquals(MyQDPDBType.CLOB, metas.get("d").getType());
		assertEquals(MyQDPDBType.BLOB, metas.get("e").getType());
		// A decimal with scale 2 maps to Float, while scale 0 and "long" map to Integer.
		assertEquals(MyQDPDBType.Float, MyQDPDBTypeUtils.getMyQDPDBType("decimal(10,2)"));
		assertEquals(MyQDPDBType.Integer, MyQDPDBTypeUtils.getMyQDPDBType("decimal(10,0)"));
		assertEquals(MyQDPDBType.Integer, MyQDPDBTypeUtils.getMyQDPDBType("long"));
	}
}
