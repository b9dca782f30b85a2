/*
 * Enforces per-user call limits for RPC methods and for table service codes, keeping fast counts
 * in memory and exact counts in the user_method and user_table rows. validate runs before a call:
 * it bumps the cached callCount and either defers the call to callCountTemp (gateOper[1]) or, near
 * the limit, checks and increments the database row under the class lock (gateOper[0]).
 * validateEnd runs after the call with the same gateOper array, undoing that choice on failure or
 * queuing the entry for a later flush on success. start schedules one timer that pushes queued
 * callCountTemp values to the database and another that pulls recently changed call_count values
 * back into the cache.
 */
package com.dranenex.rpc.limit;

import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.annotation.RpcClass;
import com.dranenex.reflect.annotation.RpcMethod;
import com.dranenex.rpc.auth.AuthManager;
import com.dranenex.rpc.auth.AuthValidateResult;
import com.dranenex.rpc.auth.RPCDBManager;
import com.dranenex.rpc.auth.User;
import com.dranenex.rpc.base.constants.Constants;
import com.dranenex.rpc.call.table.entity.UserMethod;
import com.dranenex.rpc.call.table.entity.UserTable;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.core.SynRemoteAllCall;
import com.dranenex.rpc.core.SystemCodeManager;
import com.dranenex.rpc.db.DBexecuteVoid;
import com.dranenex.rpc.monitor.MonitorManager;
import com.dranenex.rpc.monitor.MonitorTable;
import com.dranenex.rpc.utils.RpcUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;

/**
 * <p>
 * 全局限流接口管理
 */
@RpcClass(value="gloablLimitCallManager")
public class GloablLimitCallManager {
	/**
	 * Remaining capacity at which calls switch to the database path; validators clamp it to the
	 * range 10..300 before use.
	 */
	public static int minSyncCallCount;
	/**
	 * Master switch, read in start; when false the validators return at once and start schedules
	 * no timers.
	 */
	public static boolean gloablLimitCall;
	/**
	 * Seconds between pushes of pending counts; also added to callCountFormDBTime to form the
	 * look-back window of the select queries.
	 */
	public static int callCountToDBTime;
	/**
	 * Seconds between pulls from the database.
	 */
	public static int callCountFormDBTime;
	
	/**
	 * Runs both database reads once on the calling thread and once on a new thread, printing
	 * markers to stderr around each pass; it returns without waiting for the thread.
	 */
	public static void testDB11111(){
		System.err.println("线程外开始。。。。。。。。。。。。。。。");
		selectMethodTime();
		selectTableTime();
		System.err.println("线程外结束。。。。。。。。。。。。。。。");
		new Thread(){
			@Override
			public void run() {
				System.err.println("线程内开始。。。。。。。。。。。。。。。");
				selectMethodTime();
				selectTableTime();
				System.err.println("线程内结束。。。。。。。。。。。。。。。");
			}
		}.start();
	}
	
	/**
	 * 方法：待写入库中的消息
	 */
	private static ConcurrentHashMap<String,UserMethod> callUserMethodMap=new ConcurrentHashMap<>();
	/**
	 * 表：待写入库中的消息
	 */
	private static ConcurrentHashMap<String,UserTable> callUserTableMap=new ConcurrentHashMap<>();
	
	/**
	 * Set by each successful validate end; the pull task reads the database only while it is true
	 * and then clears it. Its initial true value makes the first pull tick run.
	 */
	private static boolean isSyn=true;
	
	/**
	 * 读取配置并启动定时器
	 */
	@RpcMethod(load=false)
	public static void start(){
		// Config is read before the switch check, so these fields hold configured values even when
		// limiting is off.
		minSyncCallCount=RPCParam.getMinSyncCallCount();
		gloablLimitCall=RPCParam.getGloablLimitCall();
		callCountToDBTime = RPCParam.getCallCountToDBTime();
		callCountFormDBTime = RPCParam.getCallCountFormDBTime();
		//全局限流接口模块没开启，直接返回
		if(!gloablLimitCall){
			return;
		}
		// Each pool carries one fixed-rate task that first runs one second after start. The catch
		// matters: with scheduleAtFixedRate, a task that throws gets no further runs. A failure in
		// the method flush skips the table flush only for that tick.
		ScheduledExecutorService service = Executors.newScheduledThreadPool(2);
		//定期更新次数到数据库
		service.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					updateMethod2DBTime();
					updateTable2DBTime();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 1, callCountToDBTime, TimeUnit.SECONDS);
		// Pull task: refreshes cached callCount from rows touched within the window, and only
		// after some call has finished since the last pull.
		ScheduledExecutorService service1 = Executors.newScheduledThreadPool(2);
		//定期从数据库拉取次数
		service1.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					if(isSyn){
						selectMethodTime();
						selectTableTime();
						// The flag is cleared only after both selects return, so a thrown
						// exception leaves it true and the next tick retries.
						isSyn=false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 1, callCountFormDBTime, TimeUnit.SECONDS);
	}
	
	/**
	 * 系统初始化，再次更新所有次数
	 */
	@RpcMethod(load=false)
	public static void init(){
		// Pending counts are pushed first, so the rows just written, with their fresh
		// call_count_time, fall inside the window the selects read back. A CustomException from a
		// push skips the selects.
		try {
			updateMethod2DBTime();
			updateTable2DBTime();
			selectMethodTime();
			selectTableTime();
		} catch (CustomException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * RPC调用前调用：计算这次调用的次数（更新）
	 * @param avr
	 * @throws CustomException
	 */
	@RpcMethod(load=false)
	public static void validate(AuthValidateResult avr,Boolean[] gateOper) throws CustomException{
		// A method rule takes precedence when both are set; a null avr, or one with neither rule,
		// passes without any counting.
		if(avr!=null&&avr.userMethod!=null){
			validateUserMethod(avr.user,avr.userMethod,gateOper);
		}else if(avr!=null&&avr.userTable!=null){
			validateUserTable(avr.user, avr.userTable, gateOper);
		}
	}
	
	/**
	 * RPC调用结束后调用：成功则更新完成次数，失败则减回去
	 * @param avr
	 * @param success
	 */
	@RpcMethod(load=false)
	public static void validateEnd(AuthValidateResult avr,boolean success,Boolean[] gateOper){
		// Same branch order as validate, so the end step always handles the same entity the begin
		// step counted.
		if(avr!=null&&avr.userMethod!=null){
			validateUserMethodEnd(avr.user,avr.userMethod,success,gateOper);
		}else if(avr!=null&&avr.userTable!=null){
			validateUserTableEnd(avr.user, avr.userTable, success, gateOper);
		}
	}
	
	/**
	 * 方法：校验入口
	 * @param user
	 * @param userMethod
	 * @throws CustomException
	 */
	@RpcMethod(load=false)
	private static void validateUserMethod(User user,UserMethod userMethod,Boolean[] gateOper) throws CustomException{
		//全局限流接口模块没开启，直接返回
		if(!gloablLimitCall){
			return;
		}
		//用户默认次数和接口的次数为-99时，直接返回
		if(user.maxCount==Constants.LIMIT_PASS||userMethod.maxCount==Constants.LIMIT_PASS){
			return;
		}
		//硬编码，最多一次同步的个数
		int maxSyncCallCount=300;
		MonitorManager.getMonitorMethod(userMethod.id.service, userMethod.id.method);
		//最小同步数 若在配置文件中整体配置小于10则为10，大于300则为300
		int temp=minSyncCallCount;
		if(temp<10){
			temp=10;
		}else if(temp>maxSyncCallCount){
			temp=maxSyncCallCount;
		}
		//可用容量
		long usable;
		// Increment and read under one lock on the entity, so concurrent callers each get a
		// distinct usable value. Example: maxCount 1000 and callCount 699 become callCount 700,
		// usable 300.
		synchronized(userMethod){
			userMethod.callCount+=1;
			usable=userMethod.maxCount-userMethod.callCount;
		}
		//大量流量进入：可用容量大于最多同步数，计入临时容量
		if(usable>=maxSyncCallCount){
			synchronized(userMethod){userMethod.callCountTemp+=1;}
			gateOper[1]=true;
			return;
		}
		//若可用容量等于最小同步数，同步次数到远程节点，因为代表开始进入高并发模式了
		if(usable==temp){
			syncMethodCount(0, null, RPCParam.MANAGER_KEY, userMethod);
		}
		//可用容量小于0,直接限流
		if(usable<0){
			throw SystemCodeManager.LimitUsedCountOut;
		}
		//可用容量小于最小同步数，代表已经进入高并发情况 ，走入库接口
		if(usable<temp){
			gateOperateMethod(user, userMethod, gateOper);
		}else{//否则，加到缓存容量
			synchronized(userMethod){userMethod.callCountTemp+=1;}
			gateOper[1]=true;
		}
	}
	
	/**
	 * Exposed as an RPC method; it passes its own class and method names with the arguments to
	 * SynRemoteAllCall.execute. The overridden localexecuteVoid acts on this node's cached entry,
	 * found by userId and then by the service+method key. When either lookup misses, it does
	 * nothing.
	 */
	@RpcMethod(desc="同步方法次数到远程节点")
	public static void syncMethodCount(int sendType,String address,String activateKey,UserMethod userMethod) throws CustomException{
		//找到该方法的容器
		Map<String,UserMethod> methodMap=AuthManager.userMethodMap.get(userMethod.id.userId);
		if(methodMap==null){//找不到不处理（更新次数并不是调用次数，可不保持原子性）
			return;
		}
		UserMethod localMethod=methodMap.get(RpcUtils.composeServiceMethod(userMethod.id.service, userMethod.id.method));
		if(localMethod==null){
			return;
		}
		new SynRemoteAllCall() {
			@Override
			protected void localexecuteVoid(int sendType,String activateKey, String serviceName, String methodName, Object... params)throws CustomException {
				// sendType 0, which validateUserMethod uses, skips the database read and only
				// flushes callCountTemp.
				if(sendType!=0){
					//将数据库的次数加入缓存容量
					int count=getMethodCountFromDB(localMethod);//db为最准确，可以不保持原子性
					//有新的么，有则覆盖，没有不覆盖
					localMethod.callCount=count>localMethod.callCount?count:localMethod.callCount;
				}
				updateMethod2DB(localMethod);
			}
		}.execute(sendType, address, activateKey,"gloablLimitCallManager", "syncMethodCount", userMethod);
	}
	
	/**
	 * 方法：走入库接口
	 * @param user
	 * @param userMethod
	 * @throws CustomException
	 */
	@RpcMethod(load=false)
	private static synchronized void gateOperateMethod(User user,UserMethod userMethod,Boolean[] gateOper) throws CustomException{
		//调用接口的次数（更新）
		//从库中取出次数判断是否可用（截取总次数和已调用次数来判断）,直接抛异常
		long dBCount = getCountFromDBSyn(userMethod);//db为最准确，要保证原子性
		//可用容量
		long usable=userMethod.maxCount-dBCount;
		// Static synchronized, so all database-path checks for methods and tables share the class
		// lock within this JVM. Read, check and increment run as one step here. Example: maxCount
		// 1000 with DB count 1000 gives usable 0 and is refused; DB count 999 is allowed and
		// incremented.
		if(usable<=0){
			throw SystemCodeManager.LimitUsedCountOut;
		}
		//更新到库中，失败时不放行
		if(!addMethodCount2DB(userMethod, true)){
			throw new CustomException(SystemCodeManager.OperDbFail, SystemCodeManager.codeMessageMap.get(SystemCodeManager.OperDbFail));
		}
		// Tells the end step the database already holds this call: on failure it must decrement
		// the row, and on success it must not queue the entity.
		gateOper[0]=true;
	}
	
	/**
	 * 方法：校验出口
	 * @param user
	 * @param userMethod
	 */
	@RpcMethod(load=false)
	private static void validateUserMethodEnd(User user,UserMethod userMethod,boolean success,Boolean[] gateOper){
		//全局限流接口模块没开启，直接返回
		if(!gloablLimitCall){
			return;
		}
		//用户默认次数和接口的次数为-99时，直接返回
		if(user.maxCount==Constants.LIMIT_PASS||userMethod.maxCount==Constants.LIMIT_PASS){
			return;
		}
		// Both gateOper elements must be non-null, since they are unboxed here. The cached
		// callCount increment is always undone, then whichever store took the call. When neither
		// flag is set, only callCount is undone.
		if(!success){//接口调用失败
			//回滚缓存次数
			synchronized(userMethod){userMethod.callCount-=1;}
			//走入库接口：数据库也要回滚一次
			if(gateOper[0]){
				addMethodCount2DB(userMethod, false);
			}else if(gateOper[1]){
				synchronized(userMethod){userMethod.callCountTemp-=1;}
			}
			return;
		}
		//计算完成次数，若在走入库接口的情况下，已经添加到库里了，
		synchronized(userMethod){userMethod.totalCount+=1;}
		//若不是走入库接口，需要将该信息添加到容器中等待下次写入库中
		if(!gateOper[0]){
			callUserMethodMap.put(RpcUtils.composeUserServiceMethod(userMethod.id.userId, userMethod.id.service, userMethod.id.method), userMethod);
		}
		// Lets the next pull tick refresh cached counts.
		isSyn=true;
	}
	
	/**
	 * 表：校验入口
	 * @param user
	 * @param userTable
	 * @throws CustomException
	 */
	@RpcMethod(load=false)
	private static void validateUserTable(User user,UserTable userTable,Boolean[] gateOper) throws CustomException{
		//全局限流接口模块没开启，直接返回
		if(!gloablLimitCall){
			return;
		}
		//用户默认次数和接口的次数为-99时，直接返回
		if(user.maxCount==Constants.LIMIT_PASS||userTable.maxCount==Constants.LIMIT_PASS){
			return;
		}
		//硬编码，最多一次同步的个数
		int maxSyncCallCount=300;
		// A per-table minSyncCallCount above 10 overrides the global value before clamping.
		// Example: global 20 with table 80 gives 80; table 5 keeps 20.
		MonitorTable monitorTable=MonitorManager.getMonitorTable(userTable.id.serviceCode);
		//最小同步数 若在配置文件中整体配置小于10则为10，大于300则为300
		int temp=minSyncCallCount;
		if(monitorTable!=null&&monitorTable.getMinSyncCallCount()>10){
			temp=monitorTable.getMinSyncCallCount();
		}
		if(temp<10){
			temp=10;
		}else if(temp>maxSyncCallCount){
			temp=maxSyncCallCount;
		}
		//可用容量
		long usable;
		// From here the logic mirrors validateUserMethod, with the same thresholds and the same
		// use of gateOper.
		synchronized(userTable){
			userTable.callCount+=1;
			usable=userTable.maxCount-userTable.callCount;
		}
		//大量流量进入：可用容量大于最多同步数，计入临时容量
		if(usable>=maxSyncCallCount){
			synchronized(userTable){userTable.callCountTemp+=1;}
			gateOper[1]=true;
			return;
		}
		//若可用容量等于最小同步数，同步次数到远程节点，因为代表开始进入高并发模式了
		if(usable==temp){
			syncTableCount(0, null, RPCParam.MANAGER_KEY, userTable);
		}
		//可用容量小于0,直接限流
		if(usable<0){
			throw SystemCodeManager.LimitUsedCountOut;
		}
		//可用容量小于最小同步数，代表已经进入高并发情况 ，走入库接口
		if(usable<temp){
			gateOperateTable(user, userTable, gateOper);
		}else{//否则，加到缓存容量
			synchronized(userTable){userTable.callCountTemp+=1;}
			gateOper[1]=true;
		}
	}
	
	/**
	 * Table counterpart of syncMethodCount; the cached entry is found by userId and then
	 * serviceCode.
	 */
	@RpcMethod(desc="同步表次数到远程节点")
	public static void syncTableCount(int sendType,String address,String activateKey,UserTable userTable) throws CustomException{
		//找到该表的容器
		Map<String,UserTable> tableMap=AuthManager.userTableServiceMap.get(userTable.id.userId);
		if(tableMap==null){//找不到不处理（更新次数并不是调用次数，可不保持原子性）
			return;
		}
		UserTable localTable=tableMap.get(userTable.id.serviceCode);
		if(localTable==null){
			return;
		}
		new SynRemoteAllCall() {
			@Override
			protected void localexecuteVoid(int sendType,String activateKey, String serviceName, String methodName, Object... params)throws CustomException {
				if(sendType!=0){
					//将数据库的次数加入缓存容量
					long count=getTableCountFromDB(localTable);//db为最准确，可以不保持原子性
					//有新的么，有则覆盖，没有不覆盖
					localTable.callCount=count>localTable.callCount?count:localTable.callCount;
				}
				updateTable2DB(localTable);
			}
		}.execute(sendType, address, activateKey,"gloablLimitCallManager", "syncTableCount", userTable);
	}
	
	/**
	 * 表：走入库接口
	 * @param user
	 * @param userTable
	 * @throws CustomException
	 */
	@RpcMethod(load=false)
	private static synchronized void gateOperateTable(User user,UserTable userTable,Boolean[] gateOper) throws CustomException{
		//调用接口的次数（更新）
		//从库中取出次数判断是否可用（截取总次数和已调用次数来判断）,直接抛异常
		long dBCount = getTableCountFromDBSyn(userTable);//db为最准确，要保证原子性
		//可用容量
		long usable=userTable.maxCount-dBCount;
		// Same atomic check-and-increment as gateOperateMethod, under the same class lock.
		if(usable<=0){
			throw SystemCodeManager.LimitUsedCountOut;
		}
		//更新到库中，失败时不放行
		if(!addTableCount2DB(userTable, true)){
			throw new CustomException(SystemCodeManager.OperDbFail, SystemCodeManager.codeMessageMap.get(SystemCodeManager.OperDbFail));
		}
		gateOper[0]=true;
	}
	
	/**
	 * 表：校验出口
	 * @param user
	 * @param userTable
	 */
	@RpcMethod(load=false)
	private static void validateUserTableEnd(User user,UserTable userTable,boolean success,Boolean[] gateOper){
		//全局限流接口模块没开启，直接返回
		if(!gloablLimitCall){
			return;
		}
		//用户默认次数和接口的次数为-99时，直接返回
		if(user.maxCount==Constants.LIMIT_PASS||userTable.maxCount==Constants.LIMIT_PASS){
			return;
		}
		// Same rollback and queuing rules as validateUserMethodEnd, keyed by userId+serviceCode.
		if(!success){//接口调用失败
			//回滚缓存次数
			synchronized(userTable){userTable.callCount-=1;}
			//走入库接口：数据库也要回滚一次
			if(gateOper[0]){
				addTableCount2DB(userTable, false);
			}else if(gateOper[1]){
				synchronized(userTable){userTable.callCountTemp-=1;}
			}
			return;
		}
		//计算完成次数，若在走入库接口的情况下，已经添加到库里了，
		synchronized(userTable){userTable.totalCount+=1;}
		//若不是走入库接口，需要将该信息添加到容器中等待下次写入库中
		if(!gateOper[0]){
			callUserTableMap.put(RpcUtils.composeUserServiceCode(userTable.id.userId, userTable.id.serviceCode), userTable);
		}
		isSyn=true;
	}
	
	/**
	 * 方法：更新该临时容量到库中
	 * @param userMethod
	 * @throws CustomException
	 */
	@RpcMethod(load=false)
	private static void updateMethod2DB(UserMethod userMethod) throws CustomException{
		// The unlocked pre-check only skips work. Taking the count and zeroing it under the lock
		// lets new increments build up during the write. On failure the taken count is added back
		// rather than restored. Example: 12 taken, 3 arrive meanwhile, the write fails, and the
		// result is 15.
		if(userMethod.callCountTemp<=0){
			return;
		}
		//从内存中剪去这部分数值放到db中
		long count;
		synchronized(userMethod){
			count=userMethod.callCountTemp;
			userMethod.callCountTemp=0;//先清零，失败时再加回去
		}
		try {
			RPCDBManager.execute(new DBexecuteVoid() {
				@Override
				public void execute(EntityManager manager) {
					manager.createNativeQuery("update user_method set call_count=call_count+?,total_count=total_count+?,call_count_time =SYSDATE() where user_id=? and service=? and method=?")
						.setParameter(1, count)
						.setParameter(2, count)
						.setParameter(3, userMethod.id.userId)
						.setParameter(4, userMethod.id.service)
						.setParameter(5, userMethod.id.method)
						.executeUpdate();
				}
			});
		} catch (Exception e) {
			//失败回滚
			synchronized(userMethod){userMethod.callCountTemp+=count;}
			throw new CustomException(SystemCodeManager.OperDbFail, SystemCodeManager.codeMessageMap.get(SystemCodeManager.OperDbFail));
		}
		//成功，update之后，经过了一段时间，容器中的数据在对象引用不会变的情况下可能会发生变化，所以update一次将容器中的更新
		callUserMethodMap.put(RpcUtils.composeUserServiceMethod(userMethod.id.userId, userMethod.id.service, userMethod.id.method), userMethod);
	}
	
	/**
	 * 表：更新该临时容量到库中
	 * @param userTable
	 * @throws CustomException
	 */
	@RpcMethod(load=false)
	private static void updateTable2DB(UserTable userTable) throws CustomException{
		// Same take, write and add-back pattern as updateMethod2DB, applied to the user_table row.
		if(userTable.callCountTemp<=0){
			return;
		}
		//从内存中剪去这部分数值放到db中
		long count;
		synchronized(userTable){
			count=userTable.callCountTemp;
			userTable.callCountTemp=0;//先清零，失败时再加回去
		}
		try {
			RPCDBManager.execute(new DBexecuteVoid() {
				@Override
				public void execute(EntityManager manager) {
					manager.createNativeQuery("update user_table set call_count=call_count+?,total_count=total_count+?,call_count_time =SYSDATE() where  user_id=? and service_code=?")
						.setParameter(1, count)
						.setParameter(2, count)
						.setParameter(3, userTable.id.userId)
						.setParameter(4, userTable.id.serviceCode)
						.executeUpdate();
				}
			});
		} catch (Exception e) {
			//失败回滚
			synchronized(userTable){userTable.callCountTemp+=count;}
			throw new CustomException(SystemCodeManager.OperDbFail, SystemCodeManager.codeMessageMap.get(SystemCodeManager.OperDbFail));
		}
		//成功，update之后，经过了一段时间，容器中的数据在对象引用不会变的情况下可能会发生变化，所以update一次将容器中的更新
		callUserTableMap.put(RpcUtils.composeUserServiceCode(userTable.id.userId, userTable.id.serviceCode), userTable);
	}
	
	
	/**
	 * 方法：定时同步方法次数信息到数据库中
	 * @throws CustomException
	 */
	@RpcMethod(load=false)
	private static void updateMethod2DBTime() throws CustomException{
		// The snapshot list and counts array share indexes. Each count is the amount actually
		// written for that entity. Only after executeSuccess returns are those amounts subtracted.
		// If it throws, the subtraction loop is skipped and callCountTemp keeps its value.
		if(callUserMethodMap.isEmpty()){
			return;
		}
		//转数组进行操作，防止过程中后面进入脏数据（尤其是批量删除，容易数组越界）
		ArrayList<UserMethod> methodlist = new ArrayList<UserMethod>(callUserMethodMap.values());
		//写入库中的次数，写入过程中新增的次数留到下次写入
		long[] counts=new long[methodlist.size()];
		//放到一个事务里面
		RPCDBManager.executeSuccess(new DBexecuteVoid() {
			@Override
			public void execute(EntityManager manager) throws CustomException {
				RPCDBManager.execute(new DBexecuteVoid() {
					@Override
					public void execute(EntityManager manager) {
						for (int i=0;i<counts.length;i++) {
							UserMethod userMethod=methodlist.get(i);
							// callCountTemp can be negative after failure rollbacks; clamping to 0
							// skips the row instead of writing a negative delta.
							synchronized(userMethod){counts[i]=Math.max(userMethod.callCountTemp,0);}
							if(counts[i]<=0){
								continue;
							}
							manager.createNativeQuery("update user_method set call_count=call_count+?,total_count=total_count+?,call_count_time =SYSDATE() where user_id=? and service=? and method=?")
								.setParameter(1, counts[i])
								.setParameter(2, counts[i])
								.setParameter(3, userMethod.id.userId)
								.setParameter(4, userMethod.id.service)
								.setParameter(5, userMethod.id.method)
								.executeUpdate();
						}
					}
				});
			}
		});
		//删除容器中已经更新过的方法
		for (int i=0;i<counts.length;i++) {
			// Subtracting the written amount, not zeroing, keeps increments made during the write.
			// Example: 7 written, 2 more arrive, the entry keeps 2 and stays queued.
			UserMethod userMethod=methodlist.get(i);
			synchronized(userMethod){
				userMethod.callCountTemp-=counts[i];
				if(userMethod.callCountTemp<=0){
					callUserMethodMap.remove(RpcUtils.composeUserServiceMethod(userMethod.id.userId, userMethod.id.service, userMethod.id.method));
				}
			}
		}
	}
	
	/**
	 * 表：定时同步表次数信息到数据库中
	 * @throws CustomException
	 */
	@RpcMethod(load=false)
	private static void updateTable2DBTime() throws CustomException{
		if(callUserTableMap.isEmpty()){
			return;
		}
		//转数组进行操作，防止过程中后面进入脏数据（尤其是批量删除，容易数组越界）
		ArrayList<UserTable> tablelist = new ArrayList<UserTable>(callUserTableMap.values());
		//放到一个事务里面
		TableCountFlush tableCountFlush=new TableCountFlush(tablelist);
		// TableCountFlush receives the list, and its counts array is indexed like tablelist.
		RPCDBManager.executeSuccess(tableCountFlush);
		//删除容器中已经更新过的表，写入过程中新增的次数留到下次写入
		for (int i=0;i<tableCountFlush.counts.length;i++) {
			// Same subtract-then-remove rule as the method flush; entries with 0 or less left are
			// dropped from the queue.
			UserTable userTable=tablelist.get(i);
			synchronized(userTable){
				userTable.callCountTemp-=tableCountFlush.counts[i];
				if(userTable.callCountTemp<=0){
					callUserTableMap.remove(RpcUtils.composeUserServiceCode(userTable.id.userId, userTable.id.serviceCode));
				}
			}
		}
	}
	/**
	 * 从数据库中取出更新的表信息到内存中
	 * 应该在一个时间点或者时间段内有更新时才允许使用
	 */
	@RpcMethod(load=false)
	public static void selectTableTime(){
		// Window example: pull 5 and push 10 select rows stamped within the last 15 seconds.
		// Matching cached entries get callCount overwritten with the database value under their
		// lock, not maxed. Rows without a cached entry are skipped.
		List<UserTable> userTableList = RPCDBManager.get().createNativeQuery("SELECT * FROM user_table WHERE TIMESTAMPDIFF(SECOND,call_count_time,SYSDATE()) < "+(callCountFormDBTime+callCountToDBTime),UserTable.class).getResultList();
		for (UserTable dbUserTable : userTableList) {
			UserTable userTable = AuthManager.getUserTable(dbUserTable.id.userId, dbUserTable.id.serviceCode);
			if(userTable==null){
				continue;
			}
			synchronized(userTable){userTable.callCount=dbUserTable.callCount;}
		}
	}
	/**
	 * 从数据库中取出更新的方法信息到内存中
	 * 应该在一个时间点或者时间段内有更新时才允许使用
	 */
	@RpcMethod(load=false)
	public static void selectMethodTime(){
		// Same window and overwrite rule as selectTableTime; the cached entry is found by userId
		// and then by the service+method key.
		List<UserMethod> userMethodList = RPCDBManager.get().createNativeQuery("SELECT * FROM user_method WHERE TIMESTAMPDIFF(SECOND,call_count_time,SYSDATE()) < "+(callCountFormDBTime+callCountToDBTime),UserMethod.class).getResultList();
		for (UserMethod userMethod : userMethodList) {
			Map<String,UserMethod> methodMap = AuthManager.getUserMethodMap(userMethod.id.userId);
			if(methodMap==null){
				continue;
			}
			UserMethod method = methodMap.get(RpcUtils.composeServiceMethod(userMethod.id.service, userMethod.id.method));
			if(method==null){
				continue;
			}
			synchronized(method){method.callCount=userMethod.callCount;}
		}
	}
	
	
	/**
	 * 请注意：该方法涉及到入库接口的次数叠加问题：
	 * 1.每次走入库接口，都会加锁再往数据库中写（保证原子性）
	 * 2.每次更新内存内存，都只是往内存中更新，不会往库中写（从缓存中剪走的时候，直接写到库做原子性）
	 * 
	 * 会产生：内存中上一次读的数据与数据库的数据不一致的问题。（系统的容量取决于这个数据，会产生数量异常（单程序更新内存，而另一个走很多次入库接口，会造成维度的比例不均匀））
	 * 最终导致：通过这个数据通过多个业务方法同时更新，会造成数据丢失的问题
	 * 
	 * @param userMethod
	 */
	@RpcMethod(load=false)
	private static synchronized int getCountFromDBSyn(UserMethod userMethod) throws CustomException{
		// Class-level synchronized like the gate methods. The row is collected into countList
		// inside the execute callback. Exactly one row is required; zero or several raise
		// OperDbFail.
		List<Integer> countList=new ArrayList<Integer>();
		RPCDBManager.execute(new DBexecuteVoid() {
			@Override
			public void execute(EntityManager manager) throws CustomException {
				List<Integer> dBcount = RPCDBManager.get().createNativeQuery("select call_count from user_method where user_id=? and service=? and method=?")
					.setParameter(1, userMethod.id.userId)
					.setParameter(2, userMethod.id.service)
					.setParameter(3, userMethod.id.method).getResultList();
				countList.addAll(dBcount);
			}
		});
		if(countList.size()==1){
			return countList.get(0);
		}else{
			//抛异常处理一下
			throw new CustomException(SystemCodeManager.OperDbFail, SystemCodeManager.codeMessageMap.get(SystemCodeManager.OperDbFail));
		}
	}
	
	/**
	 * Same single-row query and rule without the class lock; used by syncMethodCount when merging
	 * counts.
	 */
	@RpcMethod(load=false)
	private static int getMethodCountFromDB(UserMethod userMethod) throws CustomException{
		List<Integer> countList=new ArrayList<Integer>();
		RPCDBManager.execute(new DBexecuteVoid() {
			@Override
			public void execute(EntityManager manager) throws CustomException {
				List<Integer> dBcount = RPCDBManager.get().createNativeQuery("select call_count from user_method where user_id=? and service=? and method=?")
					.setParameter(1, userMethod.id.userId)
					.setParameter(2, userMethod.id.service)
					.setParameter(3, userMethod.id.method).getResultList();
				countList.addAll(dBcount);
			}
		});
		if(countList.size()==1){
			return countList.get(0);
		}else{
			//抛异常处理一下
			throw new CustomException(SystemCodeManager.OperDbFail, SystemCodeManager.codeMessageMap.get(SystemCodeManager.OperDbFail));
		}
	}
	/**
	 * 请注意：该方法涉及到入库接口的次数叠加问题：
	 * 1.每次走入库接口，都会加锁再往数据库中写（保证原子性）
	 * 2.每次更新内存内存，都只是往内存中更新，不会往库中写（从缓存中剪走的时候，直接写到库做原子性）
	 * 
	 * 会产生：内存中上一次读的数据与数据库的数据不一致的问题。（系统的容量取决于这个数据，会产生数量异常（单程序更新内存，而另一个走很多次入库接口，会造成维度的比例不均匀））
	 * 最终导致：通过这个数据通过多个业务方法同时更新，会造成数据丢失的问题
	 * 
	 * @param userTable
	 * @throws CustomException
	 */
	@RpcMethod(load=false)
	private static synchronized long getTableCountFromDBSyn(UserTable userTable) throws CustomException{
		// Table version of getCountFromDBSyn: same lock, same one-row rule, and the int result is
		// widened to long.
		List<Integer> count=new ArrayList<Integer>();
		RPCDBManager.execute(new DBexecuteVoid() {
			@Override
			public void execute(EntityManager manager) throws CustomException {
				List<Integer> dbCount = RPCDBManager.get().createNativeQuery("select call_count from user_table where user_id=? and service_code=?")
					.setParameter(1, userTable.id.userId)
					.setParameter(2, userTable.id.serviceCode).getResultList();
				count.addAll(dbCount);
			}
		});
		if(count.size()==1){
			return count.get(0);
		}else{
			//抛异常处理一下
			throw new CustomException(SystemCodeManager.OperDbFail, SystemCodeManager.codeMessageMap.get(SystemCodeManager.OperDbFail));
		}
	}
	
	/**
	 * Unlocked table read, used by syncTableCount.
	 */
	@RpcMethod(load=false)
	private static long getTableCountFromDB(UserTable userTable) throws CustomException{
		List<Integer> count=new ArrayList<Integer>();
		RPCDBManager.execute(new DBexecuteVoid() {
			@Override
			public void execute(EntityManager manager) throws CustomException {
				List<Integer> dbCount = RPCDBManager.get().createNativeQuery("select call_count from user_table where user_id=? and service_code=?")
					.setParameter(1, userTable.id.userId)
					.setParameter(2, userTable.id.serviceCode).getResultList();
				count.addAll(dbCount);
			}
		});
		if(count.size()==1){
			return count.get(0);
		}else{
			//抛异常处理一下
			throw new CustomException(SystemCodeManager.OperDbFail, SystemCodeManager.codeMessageMap.get(SystemCodeManager.OperDbFail));
		}
	}
	
	/**
	 * 表：直接更新数据库信息(增加减少)
	 * @param userTable
	 * @param add
	 */
	@RpcMethod(load=false)
	private static boolean addTableCount2DB(UserTable userTable,boolean add) {
		// add true moves both counters up by one, false moves both down by one, and both stamp
		// call_count_time so the row enters the pull window. A CustomException is printed and
		// reported as false. gateOperateTable treats false as a refusal, while the rollback in
		// validateUserTableEnd ignores it.
		try {
			RPCDBManager.execute(new DBexecuteVoid() {
				@Override
				public void execute(EntityManager manager) {
					String sql = null;
					if(add){
						sql="update user_table set call_count=call_count+1,total_count=total_count+1,call_count_time =SYSDATE() where  user_id=? and service_code=?";
					}else{
						sql="update user_table set call_count=call_count-1,total_count=total_count-1,call_count_time =SYSDATE() where  user_id=? and service_code=?";
					}
					manager.createNativeQuery(sql)
						.setParameter(1, userTable.id.userId)
						.setParameter(2, userTable.id.serviceCode)
						.executeUpdate();
				}
			});
		} catch (CustomException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * 方法：直接更新数据库信息(增加减少)
	 * @param userMethod
	 * @param add
	 */
	@RpcMethod(load=false)
	private static boolean addMethodCount2DB(UserMethod userMethod,boolean add) {
		// Method counterpart of addTableCount2DB, with the same counters, timestamp and
		// false-on-CustomException result, keyed by userId, service and method.
		try {
			RPCDBManager.execute(new DBexecuteVoid() {
				@Override
				public void execute(EntityManager manager) {
					String sql = null;
					if(add){
						sql="update user_method set call_count=call_count+1,total_count=total_count+1,call_count_time =SYSDATE() where user_id=? and service=? and method=?";
					}else{
						sql="update user_method set call_count=call_count-1,total_count=total_count-1,call_count_time =SYSDATE() where user_id=? and service=? and method=?";
					}
					manager.createNativeQuery(sql)
						.setParameter(1, userMethod.id.userId)
						.setParameter(2, userMethod.id.service)
						.setParameter(3, userMethod.id.method)
						.executeUpdate();
				}
			});
		} catch (CustomException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	
	
}
