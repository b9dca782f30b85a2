/*
 * Opens a fresh JDBC connection for each call, using DBManager's URL and credentials. Each call
 * runs updates or a single count and closes the connection, statement and result set through
 * try-with-resources, so no transaction stays open between calls.
 */
package com.dranenex.rpc.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 测试用：另开JDBC连接，只能看到已提交的数据
 */
public class TestDB {

	public static Connection connect() throws SQLException {
		return DriverManager.getConnection(DBManager.getDBUrl(), DBManager.getDBUser(), DBManager.getDBPass());
	}

	/**
	 * Statements run in order on one connection. Under JDBC's default auto-commit each one commits
	 * on its own, so earlier statements stay applied if a later one throws.
	 */
	public static void update(String... sqls) throws SQLException {
		try (Connection conn = connect(); Statement st = conn.createStatement()) {
			for (String sql : sqls) {
				st.executeUpdate(sql);
			}
		}
	}

	/**
	 * Reads the first column of the first row, so the query has to return at least one row, as
	 * count(*) does.
	 */
	public static int count(String sql) throws SQLException {
		try (Connection conn = connect(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}
}
