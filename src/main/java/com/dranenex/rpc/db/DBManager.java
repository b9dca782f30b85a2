/*
 * Manages JPA EntityManagers for the default persistence unit and for extra data sources listed in
 * t_myqdp_datasource, and runs callbacks against them. A static wrapper serves the default unit.
 * entityFactoryMap caches one wrapper per connection id, built on first use from that id's table
 * row after a test JDBC login. Each wrapper gives every thread its own EntityManagerTSCount.
 * execute() uses tsCount to count nested calls, so only the outermost call flushes, commits or
 * rolls back and then closes the thread's manager. executeSuccess() runs a callback without a
 * transaction and retries it while the cause chain holds a Hibernate JDBC connection error.
 */
package com.dranenex.rpc.db;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.myqdp.server.utils.exception.CustomRunTimeException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;

import org.hibernate.exception.GenericJDBCException;
import org.hibernate.exception.JDBCConnectionException;

public final class DBManager {
	/**
	 * _get(String) also treats this unit name as a connection id that selects the default factory.
	 */
	private static String unit = "dranenex.rpc";//持久化单元名
	
	/**
	 * 加载并生成persistence.xml中指定持久化单元的实例工厂。
	 * 这是耗时操作，需要将它静态缓存，不允许频繁的创建EntityManagerFactory实例。
	 */
	private static EntityManagerFactoryEM emfem = new EntityManagerFactoryEM(Persistence.createEntityManagerFactory(unit));
	/**
	 * Keyed by data source id. It is read without a lock on the fast path of _get(String) and
	 * written under a per-id lock, hence the concurrent map.
	 */
	private static final Map<String,EntityManagerFactoryEM> entityFactoryMap = new ConcurrentHashMap<String, EntityManagerFactoryEM>();
	
	/**
	 * 重新加载数据库连接池。
	 */
	public static void reInitEntityManager(){
		// The default factory is replaced first. Every cached per-id factory is then closed and
		// the map emptied, so the next _get(id) rebuilds it from the table.
		emfem.close();
		emfem = new EntityManagerFactoryEM(Persistence.createEntityManagerFactory(unit));
		for(EntityManagerFactoryEM efm : entityFactoryMap.values()){
			efm.close();
		}
		entityFactoryMap.clear();
	}
	
	public static EntityManager get(){
		return _get();
	}
	
	private static EntityManager _get(){
		// Returns the calling thread's manager from the default factory. getEMTS clears its
		// persistence context when no execute() is in progress.
		return emfem.getEMTS().em;
	}
	
	
	//-------------------------------------------------------------------------
	/**移除一个数据库连接
	 * @param connectId
	 */
	public static void removeConnect(String connectId){
		// A null or empty id is ignored. The factory is closed before its entry is removed. The
		// local emfem shadows the static default field.
		if(!StringUtils.isNull(connectId)){
			EntityManagerFactoryEM emfem = entityFactoryMap.get(connectId);
			if(emfem!=null){
				emfem.close();
				entityFactoryMap.remove(connectId);
			}
		}
	}


	/**
	 * 测试一个数据库是否可用。
	 * @param url
	 * @param driver
	 * @param name
	 * @param pass
	 * @return
	 */
	private static boolean login(String url,String driver,String name,String pass){
		// Loads the driver class by name, opens one connection and always closes it in finally.
		// Any exception is printed and yields false, and a failure while closing is only printed.
		Connection conn = null;
		try
		{
			// 加载driver类
			Class.forName(driver);
			// 建立Connection
			
			conn = DriverManager.getConnection(url	, name, pass);
			if(conn!=null){
				return true;
			}
			System.err.println(name+"|"+url+"|"+driver);
		}
		catch (Exception e)
		{
			System.err.println(name+"|"+url+"|"+driver);
			e.printStackTrace();
		} finally{
			if(conn!=null){
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				conn = null;
			}
		}
		return false;
	}
	
	
		
	/**
	 * 初始化切换数据库映射关系.
	 */
	public static synchronized void initConnectManagerMap() {
		// Loads only when the map is empty. A row that fails (login refused or unsupported type)
		// is printed and skipped, so the remaining rows still load.
		if(entityFactoryMap==null || entityFactoryMap.isEmpty()){
			List<Object[]> cs = _get().createNativeQuery("select driver_class,jdbc_url,user_name,password,db_type,id from t_myqdp_datasource where status='启用'").getResultList();
			for(Object[] connect : cs){
				try {
					createEntityFactory(connect);
				} catch (CustomException e) {
					e.printStackTrace();
				}
			}
		}
	}

	
	private static EntityManagerFactoryEM createEntityFactory(Object[] connect) throws CustomException{
		if(connect!=null&&connect.length>0){
			// Columns follow the query's select order: driver, url, user, password, type, id.
			// Concatenating with "" turns a null column into the text "null".
			String driverClass 	= (connect[0]+"").trim();
			String url 			= (connect[1]+"").trim();
			String userName 	= (connect[2]+"").trim();
			String passowrd 	= (connect[3]+"").trim();
			String dbType 		= (connect[4]+"").trim().toLowerCase();
			String connectId	= (connect[5]+"").trim();
			
			//测试数据库连接是否可用
			if(!login(url, driverClass, userName, passowrd)){
				throw new CustomException("","数据库连接"+connectId+"不能连上数据库！");
			}
			
			// These properties override the connection settings of the persistence unit for this
			// factory only.
			Map<String, String> properties = new HashMap<String, String>();
			properties.put("hibernate.connection.driver_class", driverClass);
			properties.put("hibernate.connection.url", url);
			properties.put("hibernate.connection.username", userName);
			properties.put("hibernate.connection.password", passowrd);
			// The type was lowercased above, so db_type "Oracle" becomes "oracle" and selects
			// Oracle9Dialect. Any type not listed here throws and caches nothing.
			if(dbType.equals("mysql")){
				properties.put("hibernate.dialect","org.hibernate.dialect.MySQL5InnoDBDialect");
			}else if(dbType.equals("oracle")){
				properties.put("hibernate.dialect","org.hibernate.dialect.Oracle9Dialect");
			}else if(dbType.equals("sqlserver")){
				properties.put("hibernate.dialect","org.hibernate.dialect.SQLServerDialect");
			}
			else if(dbType.equals("xinghuan")){//星环使用MYSQL方言
				properties.put("hibernate.dialect","org.hibernate.dialect.MySQL5InnoDBDialect");
			}
			
			else{
				throw new CustomException("","暂时不支持数据库类型【"+driverClass+"】");
			}
			EntityManagerFactory emf = Persistence.createEntityManagerFactory(unit, properties);
			EntityManagerFactoryEM emfem = new EntityManagerFactoryEM(emf);
			// Cached under the row's id so later _get(id) calls reuse this factory.
			entityFactoryMap.put(connectId, emfem);
			return emfem;
		}
		// Reached only for a null or empty row.
		return null;
	}	
	
	/**
	 * 获取一个根据connectId动态切换到对应数据库连接。
	 * @param connectId
	 * @return
	 * @throws CustomException
	 */
	public static EntityManager get(String connectId) throws CustomException{
		return _get(connectId).em;
	}

	private static EntityManagerTSCount _get(String connectId) throws CustomException{
		// A null id, an empty id or the unit name all select the default factory.
		if(connectId==null || "".equals(connectId) || connectId.equals(unit)){
			return emfem.getEMTS();
		}
		// Lock-free fast path for ids that are already cached.
		EntityManagerFactoryEM emfem = entityFactoryMap.get(connectId);
		if(emfem!=null){
			return emfem.getEMTS();
		}
		
		// The interned string gives every caller with equal id text the same monitor. The map is
		// checked again inside the lock, so when two threads ask for "ds1" at once, only the first
		// queries and builds, and the second finds it cached.
		synchronized (connectId.intern()) {
			emfem = entityFactoryMap.get(connectId);
			if(emfem==null){
				// The lookup runs on the default manager and matches only the enabled row with
				// this id.
				List<Object[]> cs = _get().createNativeQuery("select driver_class,jdbc_url,user_name,password,db_type,id from t_myqdp_datasource where id=? AND status='启用'").
				setParameter(1, connectId).getResultList();
				if(cs.isEmpty()){
					//不存在
					throw new CustomException("","连接【"+connectId+"】不存在！");
				}
				emfem = createEntityFactory(cs.get(0));
			}
			return emfem.getEMTS();
		}
	
	}

	
	/**
	 * connectId语义上等效于dataSourceId
	 * @param connectId
	 * @return
	 */
	public static boolean existsConnect(String connectId) {
		// True for the default connection and for any id that resolves. Any failure (no row, login
		// refused, unsupported type) gives false. A successful check also builds and caches the
		// factory.
		try {
			return _get(connectId)!=null;
		} catch (Exception e) {
			return false;
		}
	}

	//-------------------------------------------------------------------------

	public static <T> T execute(DBexecute<T> dbExceute) throws CustomException{
		return execute(dbExceute, null);
	}
	
	public static  void execute(DBexecuteVoid dbExceute) throws CustomException{
		execute(dbExceute, null);
	}
	
	/**
	 * Nested calls on one thread with the same id share one EntityManagerTSCount and one
	 * transaction. For example, the outer call raises tsCount to 1 and an inner call raises it to
	 * 2. When the inner call ends the count drops to 1 and nothing commits. When the outer call
	 * ends it reaches 0, and the code flushes, runs executeAfter, commits and closes.
	 */
	public static <T> T execute(DBexecute<T> dbExceute, String connectId) throws CustomException{
		EntityManagerTSCount emTS = _get(connectId);
		EntityTransaction ts = emTS.getTransaction();
		T result = null;
		boolean executeFlag = false;
		try {
			// Begins only when no transaction is active, so nested calls join the open one.
			if(!ts.isActive()){
				ts.begin();
			}
			// Counted only after begin succeeds; a failed begin is rethrown without touching the
			// count.
			emTS.tsCount++;
		} catch (Throwable e) {
			//当前线程开启事物异常，那么内部的就肯定不会执行，所以本次并不纳入计数
			throw new CustomException(e);
		}
		try{
			result = dbExceute.execute(emTS.em);
			// Marks that the count was already decremented, so a failure in flush, executeAfter or
			// commit does not decrement it a second time.
			executeFlag = true;
			emTS.tsCount--;
			if(emTS.tsCount<=0 ){
				// Flushing first means executeAfter runs after pending writes reach the database,
				// still inside the same transaction.
				emTS.flush();//刷缓存
				dbExceute.executeAfter(emTS.em);
				ts.commit();
				// Closes the thread's manager, removes it from the ThreadLocal and resets the
				// count, so the next call gets a fresh manager.
				emTS.close();
			}
			return result;
		}catch (Throwable e) {
			// An inner failure only lowers the count. The rollback happens when the count reaches
			// zero, so a failing inner call leaves the transaction open for the outer level.
			if(!executeFlag)emTS.tsCount--;
			if(emTS.tsCount<=0 ){
				ts.rollback();
				emTS.close();
			}
			// A CustomException passes through unchanged; any other Throwable is wrapped.
			if(e instanceof CustomException){
				throw ((CustomException)e);
			}else{
				throw new CustomException(e);
			}
		}
	}
	
	/**
	 * Same counting and commit rules as the generic version, with no result value.
	 */
	public static void execute(DBexecuteVoid dbExceute, String connectId) throws CustomException{
		EntityManagerTSCount emTS = _get(connectId);
		EntityTransaction ts = emTS.getTransaction();
		boolean executeFlag = false;
		try {
			if(!ts.isActive()){
				ts.begin();
			}
			emTS.tsCount++;
		} catch (Throwable e) {
			//当前线程开启事物异常，那么内部的就肯定不会执行，所以本次并不纳入计数
			throw new CustomException(e);
		}
		try{
			dbExceute.execute(emTS.em);
			executeFlag = true;
			emTS.tsCount--;
			if(emTS.tsCount<=0 ){
				emTS.flush();//刷缓存
				dbExceute.executeAfter(emTS.em);
				ts.commit();
				emTS.close();
			}
		}catch (CustomException e0){
			if(!executeFlag)emTS.tsCount--;
			if(emTS.tsCount<=0 ){
				ts.rollback();
				emTS.close();
			}
			throw e0;
		}catch (Throwable e) {
			if(!executeFlag)emTS.tsCount--;
			if(emTS.tsCount<=0 ){
				ts.rollback();
				emTS.close();
			}
			throw new CustomException(e);
		}
	}
	
	
	
	/**
	 * Uses the thread's default manager and a one-second retry period.
	 */
	public static <T> T executeSuccess(DBexecute<T> dbExceute){
		return executeSuccess(dbExceute,(EntityManager)null);
	}
	
	/**执行成功时返回某个值
	 * @param dbExceute
	 * @return
	 */
	public static <T> T executeSuccess(DBexecute<T> dbExceute,EntityManager manager ){
		return executeSuccess(dbExceute, manager, 1);
	}
	
	/**执行成功时返回某个值
	 * @param dbExceute
	 * @return
	 */
	public static <T> T executeSuccess(DBexecute<T> dbExceute,int period ){
		return executeSuccess(dbExceute, null, period);
	}
	
	/**执行成功时返回某个值
	 * @param dbExceute
	 * @param period 
	 * @return
	 */
	public static <T> T executeSuccess(DBexecute<T> dbExceute,EntityManager manager,int period ){
		// No transaction is begun here; the callback works on the manager as it is.
		if(manager==null){
			manager = get();
		}
		
		boolean sucess = false;
		boolean isFirst = true;
		T result = null;
		while(!sucess){
			try {
				result = dbExceute.execute(manager);
				sucess = true;
			}catch (Throwable e) {
				// The callback is told about every failure. The stack trace is printed only for
				// the first one.
				dbExceute.executeEexception(isFirst);
				if(isFirst){e.printStackTrace();isFirst = false;}
				//数据库连接异常，就一直往下走,有延时
				Throwable e1 = e;
				// Walks the cause chain until it finds a JDBCConnectionException or
				// GenericJDBCException. Reaching null clears lostJDBC. For example, an exception
				// wrapping a JDBCConnectionException matches after one getCause() step.
				boolean lostJDBC = true;
				while (!(e1 instanceof JDBCConnectionException)
						&&!(e1 instanceof GenericJDBCException)) {
					if(e1==null){
						lostJDBC = false;
						break;
					}
					e1 = e1.getCause();
				}
				if(lostJDBC && (e1 instanceof JDBCConnectionException || e1 instanceof GenericJDBCException))
				{
					Print.warn(StringUtils.getCurrentTime()+" 数据库连接异常需要继续调用："+e1.getMessage());
					// A period below 1 is raised to 1, so each retry waits at least 1000 ms.
					if(period<1) period = 1;
					try {
						Thread.sleep(1000 * period);//休息秒
					} catch (InterruptedException e2) {
						//线程被中断时不再重试
						Thread.currentThread().interrupt();
						// Leaves the loop with sucess still false.
						break;
					}
					continue;
				}
				//其他异常时无法补救
				break;
			}
		}
		
		// Called once with the final outcome. On failure the result stays null.
		dbExceute.executeFinsh(sucess);
		return result;
	}
	
	public static  void executeSuccess(DBexecuteVoid dbExceute){
		executeSuccess(dbExceute,(String)null);
	}
	
	public static  void executeSuccess(DBexecuteVoid dbExceute,String connectId){
			executeSuccess(dbExceute,connectId,1);
	}
	
	public static  void executeSuccess(DBexecuteVoid dbExceute, int period ){
		executeSuccess(dbExceute,(String)null,period);
	}
	
	/**
	 * The manager is resolved once, before the loop. A failure to resolve is thrown unchecked
	 * before any callback runs.
	 */
	public static  void executeSuccess(DBexecuteVoid dbExceute,String connectId, int period ){
		boolean sucess = false;
		boolean isFirst = true;
		EntityManager manager = null;
		try {
			manager = get(connectId);
		} catch (CustomException e2) {
			throw new CustomRunTimeException(e2);
		}
		while(!sucess){
			
			try {
				dbExceute.execute(manager);
				sucess = true;
			}catch (Throwable e) {
				dbExceute.executeEexception(isFirst,e);
				if(isFirst){e.printStackTrace();isFirst = false;}
				//数据库连接异常，就一直往下走
				Throwable e1 = e;
				boolean lostJDBC = true;
				while (!(e1 instanceof JDBCConnectionException) &&
						!(e1 instanceof GenericJDBCException)) {
					if(e1==null){
						lostJDBC = false;
						break;
					}
					e1 = e1.getCause();
				}
				if(lostJDBC && (e1 instanceof JDBCConnectionException || e1 instanceof GenericJDBCException))
				{
					Print.warn(StringUtils.getCurrentTime()+" 数据库连接异常需要继续调用："+e1.getMessage());
					if(period<1) period = 1;
					try {
						Thread.sleep(1000 * period);//休息秒
					} catch (InterruptedException e2) {
						//线程被中断时不再重试
						Thread.currentThread().interrupt();
						// On interrupt, the finish hook receives the JDBC exception that triggered
						// the wait.
						dbExceute.executeFinsh(false,e1);
						return;
					}
					continue;
				}
				//其他异常时无法补救
				dbExceute.executeFinsh(false,e1);
				return;
			}
		}
		// Reached only after a successful execute.
		dbExceute.executeFinsh(true,null);
	}
	
	
	
	
	/**
	 * Prints isActive on the default manager before begin, after begin and after rollback.
	 */
	public static void main(String[] args) throws Exception{
		EntityManager em = get();
		EntityTransaction et = em.getTransaction();
		System.err.println(et.isActive());
		System.err.println(et.isActive());
		et.begin();
		System.err.println(et.isActive());
		System.err.println(et.isActive());
		et.rollback();
		System.err.println(et.isActive());
		System.err.println(et.isActive());
	}
	
	public static String getDBAddress(){
		String dBAddress = (String) emfem.getEMF().getProperties().get("hibernate.connection.url");
		if(StringUtils.isNull(dBAddress)){
			return null;
		}
		String[] temp = dBAddress.split("//");
		if(temp.length!=2){
			return null;
		}
		String[] end = temp[1].split("/");
		if(end.length!=2){
			return null;
		}
		return end[0];
	}
	
	
	/**
	 * @return 获取默认数据库的连接
	 */
	public static String getDBUrl(){
		// Only the default factory is consulted; a missing URL yields null.
		String dBAddress = (String) emfem.getEMF().getProperties().get("hibernate.connection.url");
		if(StringUtils.isNull(dBAddress)){
			return null;
		}
		return dBAddress;
	}
	
	public static String getDBUser(){
		// A missing user name yields a fixed message text rather than null.
		String user = (String) emfem.getEMF().getProperties().get("hibernate.connection.username");
		if(StringUtils.isNull(user)){
			return "获取数据库登录名错误";
		}
		return user;
		
	}
	
	public static String getDBPass(){
		// A missing password yields a fixed message text rather than null.
		String password = (String) emfem.getEMF().getProperties().get("hibernate.connection.password");
		if(StringUtils.isNull(password)){
			return "获取数据库登录密码错误";
		}
		return password;
	}
	
	
}
