/*
 * Callback without a result, used by the same DBManager paths as DBexecute. Its finish and
 * exception hooks also receive the Throwable involved, which is null after a success.
 */
package com.dranenex.rpc.db;

import com.dranenex.myqdp.server.utils.exception.CustomException;

import javax.persistence.EntityManager;

public abstract class DBexecuteVoid {
	public abstract void execute(EntityManager em)throws CustomException;
	
	public void executeAfter(EntityManager em)throws CustomException{};
	
	/**
	 * @param success 表示执行是否成功。
	 * 只有在<tt>executeSuccess()</tt>时成功时才可能为true。
	 * 在<tt>execute()</tt>中无意义
	 */
	public void executeFinsh(boolean success, Throwable e){};
	
	/**
	 * executeSuccess中函数执行异常时调用
	 * @param isFirst 是否为第一次异常
	 */
	public void executeEexception(boolean isFirst,Throwable e){}

}
