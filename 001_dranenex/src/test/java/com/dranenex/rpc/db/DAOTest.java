package com.dranenex.rpc.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dranenex.myqdp.server.utils.QueryResult;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class DAOTest {

	/** 12行：id 1..12，name n+id，id能被3整除的grp为b，其余为a */
	@BeforeClass
	public static void createTable() throws Exception {
		TestDB.update("create table if not exists t_test_page (id int primary key, name varchar(20), grp varchar(10))",
				"delete from t_test_page");
		for (int i = 1; i <= 12; i++) {
			TestDB.update("insert into t_test_page values (" + i + ",'n" + i + "','" + (i % 3 == 0 ? "b" : "a") + "')");
		}
	}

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
		assertEquals(7, q.getTotal());
		assertEquals(Arrays.<Object>asList(8, 7, 5), column(q, "id"));
		assertEquals(Arrays.<Object>asList("n8", "n7", "n5"), column(q, "name"));

		// 单个字段、or连接、不分页
		where.clear();
		where.put("grp =", "b");
		order.put("id", "asc");
		q = DAO.findsExt(null, "t_test_page", Arrays.asList("name"), null, where, -1, -1, "id = 1", order, -1, false);
		assertEquals(Arrays.<Object>asList("n1", "n3", "n6", "n9", "n12"), column(q, "name"));
	}

	@Test
	public void emptyTableNameIsRefused() throws Exception {
		for (String tableName : new String[] { null, "", "  ", "null" }) {
			try {
				DAO.findsExt(null, tableName, Arrays.asList("id"), null, null, 0, 10, null, null, -1, true);
				fail(tableName);
			} catch (CustomException e) {
				assertTrue(e.getMessage().contains("表名不能为空"));
			}
		}
		assertEquals(12, TestDB.count("select count(*) from t_test_page"));
	}
}
