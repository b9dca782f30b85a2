/*
 * Tests DBManager's transaction wrapper and datasource lookup against a real InnoDB table. Every
 * outcome is checked through TestDB's separate connection, which sees only committed rows. The
 * tests cover commit on success, rollback when a CustomException is thrown, nested calls where
 * only the outermost one commits, rollback of a whole nested transaction, and opening an
 * EntityManager from a row in t_myqdp_datasource.
 */
package com.dranenex.rpc.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dranenex.myqdp.server.utils.exception.CustomException;

import javax.persistence.EntityManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DBManagerTest {

	@BeforeClass
	public static void createTable() throws Exception {
		// InnoDB is needed because the rollback assertions depend on a transactional engine.
		TestDB.update("create table if not exists t_test_db (id int primary key) engine=InnoDB");
	}

	@Before
	public void clear() throws Exception {
		// Runs before every test so that row counts start from zero.
		TestDB.update("delete from t_test_db");
	}

	/**
	 * Inserts through the EntityManager handed to the callback, so the row belongs to DBManager's
	 * transaction; returns the update count, 1 on success.
	 */
	private static int insert(EntityManager em, int id) {
		return em.createNativeQuery("insert into t_test_db (id) values (?)").setParameter(1, id).executeUpdate();
	}

	/**
	 * Counts through a separate connection, so rows not yet committed are not seen.
	 */
	private static int rows() throws Exception {
		return TestDB.count("select count(*) from t_test_db");
	}

	@Test
	public void executeCommitsOrRollsBack() throws Exception {
		int n = DBManager.execute(new DBexecute<Integer>() {
			@Override
			public Integer execute(EntityManager em) {
				return insert(em, 1);
			}
		});
		assertEquals(1, n);
		assertEquals(1, rows());

		try {
			DBManager.execute(new DBexecuteVoid() {
				@Override
				public void execute(EntityManager em) throws CustomException {
					insert(em, 2);
					// The exception comes after the insert, so rows staying at 1 proves that id 2
					// was rolled back. The key "t1" must reach the caller unchanged.
					throw new CustomException("t1", "中途失败");
				}
			});
			fail();
		} catch (CustomException e) {
			assertEquals("t1", e.getKey());
		}
		assertEquals(1, rows());
	}

	@Test
	public void nestedExecuteCommitsOnlyWhenOutermostEnds() throws Exception {
		// A one-element array lets the anonymous class hand a value back to the test.
		final int[] seenInside = new int[1];
		DBManager.execute(new DBexecuteVoid() {
			@Override
			public void execute(EntityManager em) throws CustomException {
				insert(em, 1);
				DBManager.execute(new DBexecuteVoid() {
					@Override
					public void execute(EntityManager inner) {
						insert(inner, 2);
					}
				});
				// 内层结束时计数未归零，还未提交
				try {
					// Read while the outer call is still open, so 0 shows the inner call did not
					// commit its row.
					seenInside[0] = rows();
				} catch (Exception e) {
					throw new CustomException(e);
				}
			}
		});
		assertEquals(0, seenInside[0]);
		// Both rows become visible only once the outermost call has returned.
		assertEquals(2, rows());
	}

	@Test
	public void nestedFailureRollsBackTheWholeTransaction() throws Exception {
		try {
			DBManager.execute(new DBexecuteVoid() {
				@Override
				public void execute(EntityManager em) throws CustomException {
					insert(em, 1);
					DBManager.execute(new DBexecuteVoid() {
						@Override
						public void execute(EntityManager inner) {
							insert(inner, 1);// 主键重复
						}
					});
				}
			});
			fail();
		} catch (CustomException e) {
			// Zero rows means the outer insert of id 1 was undone as well, not just the failing
			// inner one.
			assertEquals(0, rows());
		}
		// 回滚后计数归零，下一次执行单独提交
		DBManager.execute(new DBexecuteVoid() {
			@Override
			public void execute(EntityManager em) {
				insert(em, 3);
			}
		});
		// One row shows the failed nesting left no open state behind, so this call commits on its
		// own.
		assertEquals(1, rows());
	}

	@Test
	public void getOpensDatasourceRowAndRefusesUnknownId() throws Exception {
		// Points at a different database on the same server with the same credentials, so queries
		// through the datasource reach tables that only exist there.
		String url = "jdbc:mysql://" + DBManager.getDBAddress() + "/dranenex_rpc_ds?useSSL=false";
		// Adds two rows, 'test_ds' enabled and 'test_ds_off' disabled. They share a prefix so the
		// like-based delete removes both, both before and after the test.
		TestDB.update("create database if not exists dranenex_rpc_ds",
				"create table if not exists dranenex_rpc_ds.t_test_ds (id int primary key)",
				"delete from dranenex_rpc_ds.t_test_ds",
				"insert into dranenex_rpc_ds.t_test_ds values (7)",
				"delete from t_myqdp_datasource where id like 'test_ds%'",
				"insert into t_myqdp_datasource (id,driver_class,jdbc_url,user_name,password,db_type,status) values "
						+ "('test_ds','com.mysql.jdbc.Driver','" + url + "','" + DBManager.getDBUser() + "','" + DBManager.getDBPass() + "','mysql','启用'),"
						+ "('test_ds_off','com.mysql.jdbc.Driver','" + url + "','" + DBManager.getDBUser() + "','" + DBManager.getDBPass() + "','mysql','禁用')");
		try {
			EntityManager em = DBManager.get("test_ds");
			// The datasource EntityManager must be a different object from the default one.
			assertNotSame(DBManager.get(), em);
			// t_test_ds 只在数据源的库中
			assertEquals(7, ((Number) em.createNativeQuery("select id from t_test_ds").getSingleResult()).intValue());
			assertTrue(DBManager.existsConnect("test_ds"));

			// An unknown id and a disabled row must both be refused, with the id named in the
			// message.
			for (String id : new String[] { "test_ds_none", "test_ds_off" }) {
				try {
					DBManager.get(id);
					fail(id);
				} catch (CustomException e) {
					assertTrue(e.getMessage(), e.getMessage().contains(id));
				}
			}
		} finally {
			// Drops the connection that get registered (existsConnect showed it) and the
			// datasource rows, so reruns start clean.
			DBManager.removeConnect("test_ds");
			TestDB.update("delete from t_myqdp_datasource where id like 'test_ds%'");
		}
	}
}
