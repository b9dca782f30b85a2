/*
 * Holds a node's configuration in static fields loaded once by initParamManager, which merges
 * node-config.properties with Param rows from the database and then fills the typed fields through
 * initStr. Other classes read the values through static getters; some getters parse a stored
 * string on each call and fall back to a default when it is missing. initParamManager must run
 * before the getters, and before any class that reads them during its own static setup, since
 * unset int fields stay 0 and strings stay null.
 */
package com.dranenex.rpc.core;

import com.dranenex.myqdp.classes.utils.ClassInstanceUtls;
import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.myqdp.server.utils.properties.PropertiesFile;
import com.dranenex.rpc.auth.AuthLevelModel;
import com.dranenex.rpc.auth.RPCDBManager;
import com.dranenex.rpc.call.RPCCall;
import com.dranenex.rpc.db.DBManager;
import com.dranenex.rpc.limit.LocalLimitCallManager;
import com.dranenex.rpc.monitor.CallLogLevel;
import com.dranenex.rpc.node.NodeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RPCParam {
	
	
	/**
	 * Param rows by code, filled by initParamManager; it is null before that, so getByType and
	 * getByCode would throw on a null map.
	 */
	public static Map<String, Param> paramMap;
	
	/**
	 * Properties file read by initParamManager; setPath only has an effect if called before that.
	 */
	public static String path  = "node-config.properties";
	
	public static String MANAGER_KEY = "MANAGER_KEY_PLACEHOLDER";
	
	/**
	 * Before initStr this and the other key-named string fields hold a property key; initStr
	 * replaces each with the value found under that key.
	 */
	public static String PRINT_LEVEL = "printLevel";
	
	public static int clusterPort;        
	public static int callPort;
	
	public static String name;
	
	
	public static boolean clientMode;
	
	public static int monitor2DbTime;     //监控数据固化周期   monitor2DbTime s
	
	public static int clusterUpdateTime;  //集群数据同步周期   clusterUpdateTime s
	
	private static boolean monitorStart;
	
	public static String host;
	
	public static String RECONNECT_TIME = "reconnectTime";
	
	private static String CALLLOG_LEVEL = "callLogLevel";
	private static CallLogLevel CALLLOG_LEVEL_Enum;
	
	
	public static int callTimeOut;

	//单点调用线程池参数
    public static int callMinPoolSize;   //100
    public static int callMaxPoolSize;   //500


    public static int cpuGate;           //90
    public static int freeMemoryGate;   // 50
    public static int networkGate;      //1500*10
    public static int ioGate;  //-1
    
    
    public static boolean findLocalMethod;   //true 优先执行本地方法 false 优先去集群中寻找方法
    
    public static String callToHost;
    
    public static int callToPort;
	
	public static String CONNECTIONS = "connections";
	
	public static String CALLWAITSYNLOAD = "callWaitSynLoad";
	
	public static String SOCKET_PORT = "socketPort";
	
	public static String IS_SOCKET_START = "isSocketStart";
	
	/**
	 * Stays true until initStr sets it from the isStartCluster property.
	 */
	private static boolean isStartCluster=true;
	
	public static String gloablLimitCall = "gloablLimitCall";
	public static String callCountToDBTime = "callCountToDBTime";
	public static String callCountFormDBTime = "callCountFormDBTime";
	public static String minSyncCallCount = "minSyncCallCount";
	public static String localLimitCall = "localLimitCall";
	public static String tableGroup = "tableGroup";
	
	public static String isPrintLog = "isPrintLog";
	
	public static String dbSyncHostNode = "dbSyncHostNode";
	
	public static String nodeStartProcess = "nodeStartProcess";
	
	public static RPCCall rpcCall;
	
	private static String dburl;
	
	public static String dbConnectId;
	
	public static AuthLevelModel authLevelModel;
	
	/**
	 * Default used until initStr reads dataServiceMaxPageSize, which also falls back to 2000.
	 */
	public static int dataServiceMaxPageSize = 2000;
	
	@SuppressWarnings("unchecked")
	public synchronized static void initParamManager(){
		// Runs only once: a non-null paramMap means loading already happened, and synchronized
		// keeps two threads from loading at the same time.
		if(paramMap != null) return;
		
		paramMap = new HashMap<String,Param>();
		Map<String,String> tempParamMap = new HashMap<String,String>();
		// A missing or unreadable properties file is only printed; loading goes on with an empty
		// map, so only database values and field defaults apply.
		try {
			tempParamMap = PropertiesFile.properties2Map(path);
		} catch (CustomException e) {
			e.printStackTrace();
		}
		dbConnectId = tempParamMap.get("dbConnectId");
		List<Param> list = null;
		// A database failure ends the process, since list would otherwise stay null and the next
		// step could not run.
		try {
			list = RPCDBManager.get().createQuery("from Param").getResultList();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
		if(!list.isEmpty()){
			Map<String,String> dbParamMap = new HashMap<String,String>();
			List<String> dbKeyList = new ArrayList<String>();
			for(Param p : list){
				String code = p.getCode();
				String value = p.getValue();
				int local = p.getLocal();
				// local decides which source wins per code: 0 keeps the database value and later
				// drops the file entry; 1 takes the database value but lets a file value replace
				// it; 2 with type and innerType "1" also registers a per-time call limit keyed by
				// the code as a number. For example, a callTimeOut row with local 1 and value 20
				// and a file entry of 15 ends as 15, while with local 0 it ends as 20.
				if(local == 0 || local == 1){
					dbParamMap.put(code, value);
					if(local == 0){
						dbKeyList.add(code);
						paramMap.put(code, p);
						continue;
					}
				}else if(local == 2 && "1".equals(p.getType()) && "1".equals(p.getInnerType())){ // 时间限流参数
					LocalLimitCallManager.putTimeCallMaxCount(StringUtils.toInt(p.getCode(), -1), 
							StringUtils.toInt(p.getValue(), -1));
				}
				
				// Rows other than local 0 also copy a non-blank file value into the Param object
				// itself, so getByCode sees the same value as the typed field.
				String confValue = tempParamMap.get(code);
				if(confValue != null && !"".equals(confValue.trim())){
					p.setValue(confValue);
				}
				paramMap.put(code, p);
			}
			// Removes file keys owned by local-0 rows, then lays the rest of the file over the
			// database values; the file wins for every remaining key, even with a blank value, and
			// codes with other local values reach the final map only through the file.
			tempParamMap.keySet().removeAll(dbKeyList);
			dbParamMap.putAll(tempParamMap);
			tempParamMap = dbParamMap;
		}
		// With no database rows the file's map is used unchanged.
		initStr(tempParamMap);
		LocalLimitCallManager.initParam();
	    Print.setPrintLevel(getPrintLevel());
		Print.setPrintLog(isPrintLog());
		try {
			// rpcCall names a class to instantiate; a failing instantiation ends the process, and
			// a null result falls back to the plain RPCCall.
			rpcCall = (RPCCall) ClassInstanceUtls.newInstance(tempParamMap.get("rpcCall"));
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
		if(rpcCall==null){
			rpcCall = new RPCCall();
		}
		try{
			// A missing or unknown authLevelModel makes valueOf throw, which selects All.
			authLevelModel = AuthLevelModel.valueOf(tempParamMap.get("authLevelModel"));
		} catch (Exception e){
			authLevelModel = AuthLevelModel.All;
		}
		Print.warn("【集群】 参数模块启动成功"+rpcCall);
	}
	
	/**
	 * Copies the merged string map into the typed fields, with the second toInt argument as the
	 * fallback for each number. Several key-holding fields are overwritten by their own values
	 * here, so a second call would look up values rather than keys.
	 */
	public static void initStr(Map<String,String> paramValueMap){
		
		PRINT_LEVEL = paramValueMap.get(PRINT_LEVEL);
		
		clusterPort = StringUtils.toInt(paramValueMap.get("clusterPort"), -1);
		callPort = StringUtils.toInt(paramValueMap.get("callPort"), -1);
		
		name = paramValueMap.get("name");
		
		clientMode = StringUtils.isTrue(paramValueMap.get("clientMode"));
		monitor2DbTime = StringUtils.toInt(paramValueMap.get("monitor2DbTime"), 30);
		clusterUpdateTime = StringUtils.toInt(paramValueMap.get("clusterUpdateTime"), 30);
		
		
		monitorStart = StringUtils.isTrue(paramValueMap.get("monitorStart"));
		
		host = paramValueMap.get("host");
		// A blank host is replaced by the local host found by NodeUtils; if that lookup fails the
		// process exits.
		if(StringUtils.isStrNull(host)){
			try {
				host = NodeUtils.getLocHost();
			} catch (CustomException e) {
				e.printStackTrace();
				System.exit(-1);
			}
		}
		
		RECONNECT_TIME = paramValueMap.get(RECONNECT_TIME);
		
		CALLLOG_LEVEL = paramValueMap.get(CALLLOG_LEVEL);
		// Keeps the raw string and its enum form; getCallLogLevel returns only the enum.
		CALLLOG_LEVEL_Enum = getLogLevel(CALLLOG_LEVEL);
		
		callTimeOut = StringUtils.toInt(paramValueMap.get("callTimeOut"), 10);
		callMinPoolSize = StringUtils.toInt(paramValueMap.get("callMinPoolSize"), 100);
		callMaxPoolSize = StringUtils.toInt(paramValueMap.get("callMaxPoolSize"), 500);
		
	    cpuGate = StringUtils.toInt(paramValueMap.get("cpuGate"), 90);
	    freeMemoryGate = StringUtils.toInt(paramValueMap.get("freeMemoryGate"), 50); 
	    networkGate = StringUtils.toInt(paramValueMap.get("networkGate"), 1500*10);
	    
	    ioGate = StringUtils.toInt(paramValueMap.get("ioGate"), -1);
	    
	    findLocalMethod = StringUtils.isFalse(paramValueMap.get("findLocalMethod"));
	    
	    callToHost = paramValueMap.get("callToHost");
	    
	    callToPort = StringUtils.toInt(paramValueMap.get("callToPort"), -1);
	    
	    CONNECTIONS = paramValueMap.get(CONNECTIONS);
	    
	    CALLWAITSYNLOAD = paramValueMap.get(CALLWAITSYNLOAD);
	    
	    SOCKET_PORT = paramValueMap.get(SOCKET_PORT);
	    
	    IS_SOCKET_START = paramValueMap.get(IS_SOCKET_START);
	    
	    gloablLimitCall = paramValueMap.get(gloablLimitCall);
	    callCountToDBTime = paramValueMap.get(callCountToDBTime);
	    callCountFormDBTime = paramValueMap.get(callCountFormDBTime);
	    minSyncCallCount = paramValueMap.get(minSyncCallCount);
	    localLimitCall = paramValueMap.get(localLimitCall);
	    tableGroup = paramValueMap.get(tableGroup);
	    // An empty tableGroup is stored as null, so getTableGroup returns null for both a missing
	    // and an empty value.
	    tableGroup = "".equals(tableGroup)?null:tableGroup;
	    
	    isPrintLog = paramValueMap.get(isPrintLog);
	    
	    dbSyncHostNode = paramValueMap.get(dbSyncHostNode);
	    
	    nodeStartProcess = paramValueMap.get(nodeStartProcess);
	    
	    dataServiceMaxPageSize = StringUtils.toInt(paramValueMap.get("dataServiceMaxPageSize"), 2000);
	    
	    isStartCluster = StringUtils.isFalse(paramValueMap.get("isStartCluster"));
	    System.err.println(isStartCluster+"---IS_START_CLUSTER_BOOLEAN====>"+isStartCluster);
	    
	}	
	
	/**
	 * True before initialisation and when no Param rows were loaded.
	 */
	public static boolean isEmpty(){
		if(paramMap != null && !paramMap.isEmpty()){
			return false;
		}
		return true;
	}
	
	public static String getNodeStartProcess(){
		return nodeStartProcess;
	}
	
	/**
	 * Linear scan over all loaded rows, returning a new list that is empty when no row has the
	 * type; type must not be null.
	 */
	public static List<Param> getByType(String type){
		List<Param> list = new ArrayList<Param>();
		for(Param p : paramMap.values()){
			String pType = p.getType();
			if(type.equals(pType)){
				list.add(p);
			}
		}
		return list;
	}
	
	public static Param getByCode(String code){
		return paramMap.get(code);
	}
	
	public static String getPath() {
		return path;
	}

	public static void setPath(String path) {
		RPCParam.path = path;
	}
	
	public static boolean isClientMode(){
		return clientMode;
	}

	public static int getMonitor2DbTime() {
		return monitor2DbTime;
	}
	
	public static int getClusterUpdateTime(){
		return clusterUpdateTime;
	}
	
	/**
	 * Parsed from the stored string on each call; 30 when unset.
	 */
	public static int getReconncetTime(){
		return StringUtils.toInt(RECONNECT_TIME, 30);
	}
	
	public static int getClusterPort() {
		return clusterPort;
	}

	public static int getCallPort() {
		return callPort;
	}

	public static String getName() {
		return name;
	}
	
	public static String getHost() {
		return host;
	}
	public static String getClusterAddr(){
		return host+":"+clusterPort;
	}
	
	public static String getCallAddr(){
		return host+":"+callPort;
	}
	
	public static boolean isMonistorStart(){
		return monitorStart;
	}
	
	public static String getCallToHost(){
		return callToHost;
	}
	
	public static int getCallToPort(){
		return callToPort;
	}
	
	public static void setClusterPort(int clusterPort) {
		RPCParam.clusterPort = clusterPort;
	}

	public static void setCallPort(int callPort) {
		RPCParam.callPort = callPort;
	}

	public static void setName(String name) {
		RPCParam.name = name;
	}

	/**
	 * Parsed on each call; 9999 when unset.
	 */
	public static int getSocketPort() {
		return StringUtils.toInt(SOCKET_PORT, 9999);
	}

	public static boolean isSocketStart() {	
		return StringUtils.isTrue(IS_SOCKET_START);
	}
	
	public static boolean isPrintLog(){
		return StringUtils.isTrue(isPrintLog);
	}

	public static String getTableGroup() {
		return tableGroup;
	}

	public static int getCorePoolSize(){
		return callMinPoolSize;
	}
	
	public static int getMaxiMumPoolSize(){
		return callMaxPoolSize;
	}
	
	public static boolean isFindLocalMethod(){
		return findLocalMethod;
	}
	
	public static int getCpuGate(){
		return cpuGate;
	}
	
	public static int getFreeMemoryGate(){
		return freeMemoryGate;
	}
	
	public static int getNetworkGate(){
		return networkGate;
	}
	
	/**
	 * Parsed on each call; 5 when unset.
	 */
	public static int getConnections() {
		return StringUtils.toInt(CONNECTIONS, 5);
	}
	
	/**
	 * Parsed on each call; 2000 when unset.
	 */
	public static int getCailWaitSynLoad() {
		return StringUtils.toInt(CALLWAITSYNLOAD, 2000);
	}

	public static boolean getGloablLimitCall() {
		return StringUtils.isTrue(gloablLimitCall);
	}

	public static boolean getLocalLimitCall() {
		return StringUtils.isTrue(localLimitCall);
	}
	
	/**
	 * Parsed on each call; 300 when unset.
	 */
	public static int getMinSyncCallCount() {
		return StringUtils.toInt(minSyncCallCount, 300);
	}
	
	/**
	 * Parsed on each call; 30 when unset, and the same for getCallCountFormDBTime.
	 */
	public static int getCallCountToDBTime(){
		return StringUtils.toInt(callCountToDBTime, 30);
	}
	
	public static int getCallCountFormDBTime(){
		return StringUtils.toInt(callCountFormDBTime, 30);
	}
	
	public  static String getPrintLevel() {
		return PRINT_LEVEL;
	}

	public static CallLogLevel getCallLogLevel() {
		return CALLLOG_LEVEL_Enum;
	}

	public static boolean isStartCluster() {
		return isStartCluster;
	}
	
	/**
	 * Splits the database address on ':' and needs exactly two parts: for "dbhost:3306" it returns
	 * "dbhost", while an address with no port or with more colons returns an error message instead
	 * of a host.
	 */
	public static String getDbHost(){
		String db[] = getDbUrl().split(":");
		if(db == null || db.length != 2) return "地址获取错误";
		return db[0];
	}
	
	/**
	 * Same split as getDbHost; returns the second part or an error message.
	 */
	public static String getDbPort(){
		String db[] =  getDbUrl().split(":");
		if(db == null || db.length != 2) return "端口获取错误";
		return db[1];
	}
	
	/**
	 * Caches the DBManager address on first use; a blank result is fetched again on the next call.
	 */
	public static String getDbUrl(){
		if(StringUtils.isStrNull(dburl)){
			dburl = DBManager.getDBAddress();
		}
		return dburl;
	}
	
	public static String getDbUser(){
		return DBManager.getDBUser();
	}
	
	public static String getDbPass(){
		return DBManager.getDBPass();
	}

	
	public static int getCallTimeOut() {
		return callTimeOut;
	}
	
	/**
	 * Changed at run time by ConfigManager.setTime on each node that receives the call.
	 */
	public static void setCallTimeOut(int time){
		callTimeOut = time;
	}
	
	/**
	 * Case-insensitive name match; null, empty, "all" and any name not listed give All.
	 */
	private static CallLogLevel getLogLevel(String level){
		if (level==null ||level.trim()==""||level.equalsIgnoreCase("all")) {
			return CallLogLevel.All;
		}else if(level.equalsIgnoreCase("error")){
	    	return CallLogLevel.Error;
	    }else if(level.equalsIgnoreCase("no")){
	    	return CallLogLevel.No;
	    }else if(level.equalsIgnoreCase("year")){
	    	return CallLogLevel.Year;
	    }else if(level.equalsIgnoreCase("month")){
	    	return CallLogLevel.Month;
	    }else if(level.equalsIgnoreCase("day")){
	    	return CallLogLevel.Day;
	    }
		return CallLogLevel.All;
	}

	public static int getDataServiceMaxPageSize() {
		return dataServiceMaxPageSize;
	}
	
}
