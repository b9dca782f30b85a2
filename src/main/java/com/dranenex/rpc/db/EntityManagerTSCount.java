/*
 * Pairs a thread's EntityManager with tsCount, the nesting depth of DBManager.execute calls
 * sharing its transaction. close() asks the owning wrapper to close and drop the manager, then
 * resets the depth to zero.
 */
package com.dranenex.rpc.db;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

class EntityManagerTSCount{
	public final EntityManager em;
	public int tsCount = 0;
	private EntityManagerFactoryEM emfem;
	
	public EntityManagerTSCount(EntityManager em,EntityManagerFactoryEM emfem){
		this.em = em;
		this.emfem = emfem;
	}

	public EntityTransaction getTransaction(){
		return em.getTransaction();
	}

	public void flush(){
		em.flush();
	}
	
	/**
	 * 关闭当前线程的EntityManager并重置计数
	 */
	public void close(){
		emfem.closeEM();
		tsCount = 0;
	}
}
