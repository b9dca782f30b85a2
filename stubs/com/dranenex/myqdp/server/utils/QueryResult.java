/*
 * 代替 dranenex 的 myqdp 库中的 QueryResult（stubs/ 下的替代实现，仅包含本项目调用的成员）
 */
package com.dranenex.myqdp.server.utils;

import java.util.List;

/**
 * 分页查询结果：当页数据和总条数
 */
public class QueryResult<T> {

	private List<T> datas;

	private long total;

	public QueryResult(List<T> datas, long total) {
		this.datas = datas;
		this.total = total;
	}

	public List<T> getDatas() {
		return datas;
	}

	public long getTotal() {
		return total;
	}
}
