/*
 * Wraps one EntityManagerFactory and gives each thread its own lazily created EntityManagerTSCount
 * through a ThreadLocal. closeEM closes the current thread's manager and drops it, so the next
 * getEMTS creates a new one.
 */
package com.dranenex.rpc.db;

import javax.persistence.EntityManagerFactory;

/**
 * 专门创建EntityManager的，主要目的是为了支持多个EntityManager，
 * 当然我们是每个线程只有一个EntityManager的
 */
class EntityManagerFactoryEM {
	private EntityManagerFactory emf;
	private ThreadLocal<EntityManagerTSCount> emTS = new ThreadLocal<EntityManagerTSCount>();

	public EntityManagerFactoryEM(EntityManagerFactory emf) {
		this.emf = emf;
	}

	public void close() {
		emf.close();
	}

	public EntityManagerTSCount getEMTS() {
		EntityManagerTSCount value = emTS.get();
		if(value==null){
			value = new EntityManagerTSCount(emf.createEntityManager(), this);
			emTS.set(value);
		}
		// With no execute() in progress, the persistence context is cleared so entities loaded by
		// earlier work are not reused.
		if(value.tsCount==0)
			value.em.clear();
		return value;
	}

	public EntityManagerFactory getEMF(){
		return emf;
	}

	public  void closeEM(){
		EntityManagerTSCount emtsc = emTS.get();
		if(emtsc != null){
			emtsc.em.close();
			emTS.remove();
		}
	}
}
