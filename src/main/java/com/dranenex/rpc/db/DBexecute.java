/*
 * Callback with a result. DBManager.execute runs it inside a transaction, and executeSuccess runs
 * it with retries. Subclasses must supply execute. The other hooks do nothing unless overridden.
 */
package com.dranenex.rpc.db;

import com.dranenex.myqdp.server.utils.exception.CustomException;

import javax.persistence.EntityManager;

public abstract class DBexecute<T> {
	public abstract T execute(EntityManager em)throws CustomException;
	
	public void executeAfter(EntityManager em)throws CustomException{}
	
	/**执行最终完成函数
	 * @param success 表示执行是否成功。
	 * 只有在<tt>executeSuccess()</tt>时成功时才可能为true。
	 */
	public void executeFinsh(boolean success){}
	
	/**
	 * executeSuccess中函数执行异常时调用
	 * @param isFirst 是否为第一次异常
	 */
	public void executeEexception(boolean isFirst){}
	
}
