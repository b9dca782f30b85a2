/*
 * Keeps runtime monitoring for this RPC node: one local node record plus per-service, per-method
 * and per-table call statistics, held in static maps and mirrored into database rows through
 * RPCDBManager. findEntry settles the node name and ports and may set localMonitorNode and
 * isNewNodeCreate. start() then builds every record in one transaction in a fixed order: node,
 * services, methods, tables, then the shared Service/ServiceMethod registry. The before/after call
 * hooks change counters in memory, and the after hooks queue the changed method and table records
 * for a scheduled flush. The registry maps also answer the auth lookups at the end.
 */
package com.dranenex.rpc.monitor;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.annotation.RpcClass;
import com.dranenex.reflect.annotation.RpcMethod;
import com.dranenex.reflect.meta.ClassMeta;
import com.dranenex.reflect.meta.MethodMeta;
import com.dranenex.rpc.auth.RPCDBManager;
import com.dranenex.rpc.base.Service;
import com.dranenex.rpc.base.ServiceMethod;
import com.dranenex.rpc.cluster.ClusterManager;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.core.SystemCodeManager;
import com.dranenex.rpc.core.SystemData;
import com.dranenex.rpc.db.DBexecute;
import com.dranenex.rpc.db.DBexecuteVoid;
import com.dranenex.rpc.node.Node;
import com.dranenex.rpc.node.NodeConf;
import com.dranenex.rpc.node.NodeUtils;
import com.dranenex.rpc.node.ServerInfo;
import com.dranenex.rpc.utils.RpcUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;

/**
 * 监控数据处理类
 */
@RpcClass(value="monitorManager",serviceType=1,desc="监控数据处理模块")
public final class MonitorManager {
	/**
	 * Period in seconds of the scheduled flush. start() copies it from RPCParam just before
	 * scheduling the task.
	 */
	public static int monitor2DbTime;
	/**
	 * 用来记录这个服务是新建服务的标志. 如果想调整系统的port或名称,那么该值应该true,不然该集群节点信息中的集群IP地址及调用IP地址就无法修改
	 */
	private static boolean isNewNodeCreate = false;
	/**
	 * 集群节点监控记录列表
	 */
	static ConcurrentHashMap<String, MonitorNode> monitorNodeMap = new ConcurrentHashMap<>();
	/**
	 * 本地节点监控信息
	 */
	static MonitorNode localMonitorNode;
	/**
	 * 已发布的服务监控
	 */
	static List<MonitorService> monitorServiceList = new ArrayList<>();
	/**
	 * 已发布的方法监控
	 */
	static LinkedHashMap<String,LinkedHashMap<String,MonitorMethod>> monitorServiceMethodMap= new LinkedHashMap<>();
	
	/**
	 * Service registry rows keyed by service name. initServiceMethod fills it and never clears it,
	 * so on a reload each name overwrites its earlier entry. getService and isNoAuth read it.
	 */
	private static LinkedHashMap<String,Service> serviceMap = new LinkedHashMap<String,Service>();
	/**
	 * ServiceMethod registry rows grouped by service name, then by method name. initServiceMethod
	 * fills it and isNoAuthMehod reads it.
	 */
	private static LinkedHashMap<String,LinkedHashMap<String,ServiceMethod>> methodMap = new LinkedHashMap<String,LinkedHashMap<String,ServiceMethod>>();
	/**
	 * 初始化本地节点监控信息
	 * @throws CustomException
	 */
	@RpcMethod(load = false)
	public static void start() throws CustomException {
		// scheduleAtFixedRate rejects a period of zero or less with IllegalArgumentException, so
		// this value must be positive when monitoring is on.
		MonitorManager.monitor2DbTime = RPCParam.getMonitor2DbTime();
		// Clearing the persistence context detaches every entity loaded earlier, including a
		// MonitorNode picked by findEntry. That is why the update branch of initLocalMonitorNode
		// writes with an explicit query instead of relying on entity changes.
		RPCDBManager.get().clear();
		// The order inside this block matters. initMonitorMethodMap reads monitorServiceList and
		// localMonitorNode's id, which the two earlier steps set. initServiceMethod queries the
		// MonitorService and MonitorMethod rows persisted before it, which is why each step is
		// followed by a flush.
		Integer result = RPCDBManager.execute(new DBexecute<Integer>() {
			@Override
			public Integer execute(EntityManager manager) throws CustomException {
				initLocalMonitorNode();
				manager.flush();
				initMonitorServiceList();
				manager.flush();
				initMonitorMethodMap();
				manager.flush();
				initMonitorTableMap();
				manager.flush();
				initServiceMethod();
				return 1;
			}
		});
		// Any result other than 1, including null, ends the JVM with status -1, so the node never
		// runs without its monitoring records.
		if(result == null || result != 1) {
			System.exit(-1);
		}
		// With monitoring off, the call hooks still change the in-memory counters, but nothing
		// writes them to the database on a schedule.
		if(!RPCParam.isMonistorStart()) {
			return;
		}
		// The pool has three threads, but only one repeating task is scheduled on it here.
		ScheduledExecutorService service = Executors.newScheduledThreadPool(3);
	    // Each flush has its own try/catch, so a failure in one still lets the other two run. An
	    // exception escaping run() would also stop scheduleAtFixedRate from running the task
	    // again. The first run comes after 1 second, then every monitor2DbTime seconds.
	    service.scheduleAtFixedRate(new Runnable() {
	        @Override
	        public void run() {
	            try {
					MonitorManager.localMonitorNode2DB();
				} catch (Exception e) {
					e.printStackTrace();
				}
	            try {
					MonitorManager.monitorMethod2DB();
				} catch (Exception e) {
					e.printStackTrace();
				}
	            try {
	            	MonitorManager.monitorTable2DB();
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
	    }, 1, monitor2DbTime, TimeUnit.SECONDS);
	}
	/**
	 * 初始化前先将监控数据同步到数据库中
	 */
	@RpcMethod(load = false)
	public static void init() throws CustomException {
		// Used for a reload. Resetting the flag makes the init steps read existing rows, and
		// flushing first writes counters that live only in memory before the maps are rebuilt. The
		// local node record is left as it is.
		isNewNodeCreate = false;
		monitorMethod2DB();
		monitorTable2DB();
		// initMonitorServiceList only appends to this list and initMonitorMethodMap only puts into
		// the map, so without these clears a reload would add each service twice.
		monitorServiceList.clear();
		monitorServiceMethodMap.clear();
		monitorTableMap.clear();
		RPCDBManager.get().clear();
		RPCDBManager.execute(new DBexecuteVoid() {
			@Override
			public void execute(EntityManager manager) throws CustomException {
				initMonitorServiceList();
				manager.flush();
				initMonitorMethodMap();
				manager.flush();
				initMonitorTableMap();
				manager.flush();
				initServiceMethod();
			}
		});
	}
	/**
	 * 动态更新本地监控集群信息
	 */
	@RpcMethod(load = false)
	private static void updateLocalClusterInfo() {
		// The address sets are rebuilt from ClusterManager's current server and client keys each
		// time getLocalMonitorNode is called.
		localMonitorNode.getServerAddrs().clear();
		localMonitorNode.getClientAddrs().clear();
		localMonitorNode.getServerAddrs().addAll(ClusterManager.getServerInfos().keySet());
		localMonitorNode.getClientAddrs().addAll(ClusterManager.getClientInfos().keySet());;
	}
	/**
	 * 	新服务监控添加
	 * @param serverInfo
	 */
	@RpcMethod(load = false)
	public static void addMonitorNode(ServerInfo serverInfo) {
		// Remote node records are keyed by ServerInfo.getAddress(). A second add for the same
		// address replaces the earlier record, and removeMonitorNode must be given the same
		// address string.
		String addr = serverInfo.getAddress();
		MonitorNode monitorNode =new MonitorNode(serverInfo.getName(),
				serverInfo.getHost(),
				serverInfo.getClusterPort(),
				serverInfo.getCallPort(),
				serverInfo.getStatus());
		monitorNodeMap.put(addr, monitorNode);
	}
	/**
	 * 删除服务 
	 * @param address
	 */
	@RpcMethod(load = false)
	public static void removeMonitorNode(String address) {
		monitorNodeMap.remove(address);
	}

	@RpcMethod(desc ="获取监控的节点列表", load = true)
	public static List<MonitorNode> getMonitorNodes() {
		// Returns the remote nodes plus the local node, ordered by host through an insertion sort.
		// The order comes only from RpcUtils.compartToIp.
		List<MonitorNode> list = new ArrayList<>();
		int sum = monitorNodeMap.size();
		// The array is one longer than the map, so toArray copies every value and leaves the last
		// slot for the local node. For example, two remote nodes give an array of length 3 with
		// the local node at index 2.
		MonitorNode[] monitorNodes = monitorNodeMap.values().toArray(new MonitorNode[sum+1]);
		monitorNodes[sum] = localMonitorNode;
		// Insertion sort: each element moves left while compartToIp(earlier host, its host)
		// returns true. Trace [A,B,L] where compartToIp(B,L) is true and compartToIp(A,L) is
		// false: L moves to index 1, giving [A,L,B].
		for(int i=1;i<monitorNodes.length;i++) {
			MonitorNode temp = monitorNodes[i];
			int j=i;
			for(;j>0 && RpcUtils.compartToIp(monitorNodes[j-1].getHost(),temp.getHost());j--) {
				monitorNodes[j] = monitorNodes[j-1];
			}
			monitorNodes[j] = temp;
		}
		for(int i=0;i<monitorNodes.length;i++) {
			list.add(monitorNodes[i]);
		}
		return list;
	}

	/**
	 * 初始化本地节点监控信息
	 */
	@RpcMethod(load = false)
	private static void initLocalMonitorNode() throws CustomException {
		Print.warn("【监控】初始化本地节点监控信息");
		// A new row is persisted when findEntry chose no existing node, or when it flagged a new
		// node. Otherwise the node findEntry chose is reused.
		if(localMonitorNode == null || isNewNodeCreate) {
			localMonitorNode = new MonitorNode(RPCParam.getName(),RPCParam.getHost(),RPCParam.getClusterPort(),RPCParam.getCallPort());		
			localMonitorNode.setComputerInfo();
			localMonitorNode.setStartTime(StringUtils.getCurrentTime());
			RPCDBManager.get().persist(localMonitorNode);
		} else {
			// In client mode a reused node record is not refreshed. Otherwise its start time and
			// hardware fields are written and its wait count is reset to 0 by a bulk update on its
			// id.
			if(!RPCParam.isClientMode()) {
				localMonitorNode.setName(RPCParam.getName());
				localMonitorNode.setComputerInfo();
				localMonitorNode.setCallWaitCount(0);
				RPCDBManager.get().createQuery("update MonitorNode set startTime=?,vmMemory=?,osMemory=?,cpuId=?,mac=?,motherboard=?,callWaitCount=? where id = ?")
				.setParameter(1, StringUtils.getCurrentTime())
				.setParameter(2, localMonitorNode.getVmMemory())
				.setParameter(3, localMonitorNode.getOsMemory())
				.setParameter(4, localMonitorNode.getCpuId())
				.setParameter(5, localMonitorNode.getMac())
				.setParameter(6, localMonitorNode.getMotherboard())
				.setParameter(7, localMonitorNode.getCallWaitCount())
				.setParameter(8, localMonitorNode.getId())
				.executeUpdate();
			}
		}
		Print.warn("【监控】初始化完毕本地节点监控信息");
		// Copies the node status stored in the database onto the live ServerInfo, when there is
		// one.
		ServerInfo serverInfo = Node.getServerInfo();
		if(serverInfo == null) {
			return;
		}
		serverInfo.setStatus(localMonitorNode.getStatus());
	}
	@RpcMethod(desc ="获取本地节点的监控信息", load = true)
	public static MonitorNode getLocalMonitorNode() {
		updateLocalClusterInfo();
		return localMonitorNode;
	}
	/**
	 * 设置动态监控属性本地监控节点属性（系统数据 cpu 内存 )
	 * @param cpu
	 * @param memory
	 * @param io
	 * @param network
	 */
	@RpcMethod(load = false)
	public static void setLocalMonitorNode(String cpu,String memory,String io,String network) {
		// Calls made before the local node exists are ignored. The values are stored as strings
		// with their units appended, such as "12" becoming "12%".
		if(localMonitorNode != null) {
			localMonitorNode.setCpu(cpu+"%");
			localMonitorNode.setFreeMemory(memory+"Mb");
			localMonitorNode.setIo(io+"%");
			localMonitorNode.setNetwork(network+"ms");
			localMonitorNode.setVmMemory(NodeUtils.getVmMemory()+"Mb");
		}
	}
	/**
	 * 初始化本地服务列表,如果在持久化表中没有找到,那么添加该服务信息进持久化表
	 * @throws CustomException 
	 */
	@RpcMethod(load = false)
	private static void initMonitorServiceList() throws CustomException {
		Print.warn("【监控】初始化服务监控信息");
		// Loads this node's service rows by cluster address. A new node skips the query, so every
		// published service is treated as new.
		List<MonitorService> initList = new ArrayList<>();
		if(!isNewNodeCreate) {
			initList = RPCDBManager.get().createQuery(" from MonitorService where nodeId = ?  ")
				.setParameter(1, RPCParam.getClusterAddr()).getResultList();
		}
		RPCDBManager.get().clear();
		HashMap<String, MonitorService> initMap = new HashMap<>();
		List<String> deleteServiceIdList = new ArrayList<>();
		List<String> upServiceIdList = new ArrayList<>();
		List<MonitorService> dBList = new ArrayList<>();
		Map<String, ClassMeta> serviceMap = Node.getService();
		// A stored service that is no longer published and whose flag is not 0 gets flag 0. Every
		// other row is kept by name, so across these statements flag 0 marks a vanished service
		// and flag 1 a published one.
		for(MonitorService monitorService : initList) {
			if(serviceMap.get(monitorService.getName())==null && monitorService.getDeleteFlag()!=0) {
				deleteServiceIdList.add(monitorService.getId());
			} else {
				initMap.put(monitorService.getName(), monitorService);
			}
		}
		// Walks the services published now. A missing row becomes a new MonitorService. A found
		// row is reactivated if its flag is 0, and its stored status is copied back onto the
		// ClassMeta.
		for(String serviceName : serviceMap.keySet()) {
			MonitorService monitorService = initMap.get(serviceName);
			ClassMeta classMeta = Node.getService().get(serviceName);
			if(monitorService == null) {
				monitorService = new MonitorService(RPCParam.getHost(),RPCParam.getClusterPort(), RPCParam.getCallPort(),serviceName);
				dBList.add(monitorService);
			} else {
				if(monitorService.getDeleteFlag()==0) {
					monitorService.setDeleteFlag(1);
					upServiceIdList.add(monitorService.getId());
				}
				classMeta.setStatus(monitorService.getStatus());
			}
			// Class name, description and class type are taken from the current metadata on every
			// start, whatever the stored row held.
			monitorService.setClazz(classMeta.getClazzName());
			monitorService.setDescription(classMeta.getDesc());
			monitorService.setRpcClassType(classMeta.getRpcClassType());
			monitorServiceList.add(monitorService);
		}
		// Both bulk updates are native SQL whose id filter comes from StringUtils.List2String.
		// They are skipped when empty, which also avoids a filterless update.
		if(!deleteServiceIdList.isEmpty()) {
			RPCDBManager.get().createNativeQuery("update t_monitor_service set delete_flag = 0 "+StringUtils.List2String(deleteServiceIdList, "id")).executeUpdate();
		}
		if(!upServiceIdList.isEmpty()) {
			RPCDBManager.get().createNativeQuery("update t_monitor_service set delete_flag = 1 "+StringUtils.List2String(upServiceIdList, "id")).executeUpdate();
		}
		// New rows are persisted after the flag updates. The objects in monitorServiceList become
		// managed by this step.
		for(int j=0;j<dBList.size();j++) {
			RPCDBManager.get().persist(dBList.get(j));
		}
		
		Print.warn("【监控】 监控模块启动成功");
	}
	
	@RpcMethod(desc ="获取节点所有的服务监控信息",load = true)
	public static List<MonitorService> getMonitorServiceList() {
		return monitorServiceList;
	}
	/**
	 * 初始化服务对应的方法监控信息
	 * @throws CustomException 
	 */
	@RpcMethod(load = false)
	private static void initMonitorMethodMap() throws CustomException {
		Print.warn("【监控】初始化方法监控信息");
		// Existing method rows are matched by a serviceId that starts with the local node id
		// followed by a colon. A new node skips this and creates every method.
		List<MonitorMethod> initList = new ArrayList<>();
		if(!isNewNodeCreate) {
			initList = RPCDBManager.get().createQuery("from MonitorMethod where serviceId like ? ")
					.setParameter(1, localMonitorNode.getId()+":%")
					.getResultList();
		}
		
		RPCDBManager.get().clear();

		// Stored methods grouped by serviceId, then by method name, so each service's rows can be
		// found by that service's id.
		HashMap<String,HashMap<String,MonitorMethod>> methodMap = new HashMap<>();
		
		for(MonitorMethod method : initList) {
			if(methodMap.get(method.getServiceId()) == null) {
				HashMap<String,MonitorMethod> map =new HashMap<>();
				methodMap.put(method.getServiceId(), map);
			}
			methodMap.get(method.getServiceId()).put(method.getName(), method);
		}
		
		List<String> deteleList = new ArrayList<>();
		List<MonitorMethod> dbList = new ArrayList<>();
		List<String> upList = new ArrayList<>();
		for(int i=0;i<monitorServiceList.size();i++) {
			MonitorService monitorService = monitorServiceList.get(i);
			// Each service gets a fresh method map, and monitorServiceMethodMap keeps the order of
			// monitorServiceList.
			monitorServiceMethodMap.put(monitorService.getName(),new LinkedHashMap<>());
			String serviceName = monitorService.getName();
			String serviceId = monitorService.getId();
			// Every name in monitorServiceList came from Node.getService(), so this lookup finds
			// metadata as long as the published services have not changed since
			// initMonitorServiceList.
			Map<String, List<MethodMeta>> methodMetaMap = Node.getService().get(serviceName).getMethodMetaMap();
			
			HashMap<String, MonitorMethod> map = methodMap.get(serviceId);
			if(map != null) {
				// Stored methods that are no longer published and whose flag is not 0 are queued
				// to get flag 0.
				for(String meString : map.keySet()) {
					MonitorMethod monitorMethod = map.get(meString);
					if(methodMetaMap.get(meString)==null && monitorMethod.getDeleteFlag()!=0) {
						deteleList.add(monitorMethod.getId());
					}
				}
			} else {
				map = new HashMap<>();
			}
			
			for(String methodName  : methodMetaMap.keySet()) {
				MonitorMethod monitorMethod = null;
				List<MethodMeta> meta = methodMetaMap.get(methodName);
				// An existing method has its wait count reset and is reactivated if flagged 0. Its
				// stored status goes back onto the MethodMeta only when the name has exactly one
				// overload.
				if(map.get(methodName) == null){
					monitorMethod = new MonitorMethod(serviceId,methodName,methodMetaMap.get(methodName));
					dbList.add(monitorMethod);
				} else {
					monitorMethod = map.get(methodName);
					monitorMethod.setCallWaitCount(0);
					if(monitorMethod.getDeleteFlag()==0) {
						monitorMethod.setDeleteFlag(1);
						upList.add(monitorMethod.getId());
					}
					if(meta != null && meta.size() == 1) {
						MethodMeta methodInfo = meta.get(0);
						methodInfo.setStatus(monitorMethod.getStatus());
					}
				}
				monitorServiceMethodMap.get(serviceName).put(methodName, monitorMethod);
				// Description and return class are refreshed only for names with exactly one
				// MethodMeta. Overloaded names keep what their row already holds.
				if(meta != null && meta.size() == 1) {
					monitorMethod.setMeta(meta);
					String desc = meta.get(0).getDesc();
					if(!StringUtils.isNull(desc)) {
						monitorMethod.setDescription(desc);
					}
					String returnClazz = meta.get(0).getReturnClazz();
					if(!StringUtils.isNull(returnClazz)) {
						monitorMethod.setReturnClass(returnClazz);
					}
				}
			}
		}
		// These flag updates use JPQL on the MonitorMethod entity, not native SQL on a table.
		if(!deteleList.isEmpty()) {
			RPCDBManager.get().createQuery("update MonitorMethod set deleteFlag=0 "+StringUtils.List2String(deteleList, "id")).executeUpdate();
		}
		
		for(int j=0;j<dbList.size();j++) {
			RPCDBManager.get().persist(dbList.get(j));
		}
		if(!upList.isEmpty()) {
			RPCDBManager.get().createQuery("update MonitorMethod set deleteFlag=1 "+StringUtils.List2String(upList, "id")).executeUpdate();
		}
		Print.warn("【监控】方法监控信息初始化完毕");
	}
	
	@RpcMethod(desc ="获取节点的所有方法监控", load = true)
	public static List<MonitorMethod> getMonitorMethodList(String serviceName) {
		// Returns a new list, so callers cannot change the map. An unknown service gives an empty
		// list, not null.
		List<MonitorMethod> list = new ArrayList<>();
		LinkedHashMap<String,MonitorMethod> map = monitorServiceMethodMap.get(serviceName);
		if(map != null) {
			list.addAll(map.values());
		}
		return list;
	}
	/**
	 * Table monitors keyed by RpcUtils.getTableId(clusterAddr, methodName, tableServiceCode).
	 * callMonitorTableMap holds only the entries changed since the last flush.
	 */
	private static ConcurrentHashMap<String,MonitorTable> monitorTableMap = new ConcurrentHashMap<>();
	private static ConcurrentHashMap<String,MonitorTable> callMonitorTableMap = new ConcurrentHashMap<>();
	private static void initMonitorTableMap() throws CustomException {
		String clusterAddr = RPCParam.getClusterAddr();
		Print.warn("【监控】初始化表服务信息");
		// Loads the table monitors whose id starts with this node's cluster address and a colon,
		// and resets their wait count in memory only.
		List<MonitorTable> monitorTableList = RPCDBManager.get().createQuery("from MonitorTable where id like ? ")
				.setParameter(1, clusterAddr+":%")
				.getResultList();
		Set<String> codeList = new HashSet<>();
		for(MonitorTable mt : monitorTableList) {
			codeList.add(mt.getTableServiceCode());
			mt.setCallWaitCount(0);
			monitorTableMap.put(mt.getId(), mt);
		}
		// With no known codes there is no filter, so every code in t_table_meta gets a row.
		// Otherwise only the codes not yet monitored do. Each new row is bound to getData on
		// clusterAddr:dataService.
		String where = codeList.isEmpty() ? "" : StringUtils.set2StringNotIn(codeList, "code");
		List<String> tableMetaList = RPCDBManager.get().createNativeQuery("select code from t_table_meta "+where).getResultList();
		for(String code : tableMetaList) {
			String id = RpcUtils.getTableId(clusterAddr, "getData", code);
			RPCDBManager.get().createNativeQuery("insert into t_monitor_table (id,service_id,method_name,table_service_code) values(?,?,?,?)")
			.setParameter(1, id)
			.setParameter(2, clusterAddr+":dataService")
			.setParameter(3, "getData")
			.setParameter(4, code)
			.executeUpdate();
			monitorTableMap.put(id, new MonitorTable("dataService", "getData", code));
		}
		Print.warn("【监控】初始化表服务信息完毕");
	}
	
	private static void initServiceMethod() throws CustomException {
		// Works across the whole cluster. A Service row stays active while any node's
		// MonitorService row has that name, because the query is not filtered by node.
		List<MonitorService> monitorServiceList = RPCDBManager.get().createQuery(" from MonitorService ").getResultList();
		List<Service> serviceList = RPCDBManager.get().createQuery(" from Service ").getResultList();
		for(Service service : serviceList) {
			String name = service.getName();
			serviceMap.put(name, service);
		}
		
		List<Service> addList = new ArrayList<>();
		List<String> updateList = new ArrayList<>();
		List<String> nameList = new ArrayList<>();
		// An existing registry row is reactivated if its flag is 0. A name with no row gets a new
		// Service built from the monitor's class.
		for(MonitorService monitorService : monitorServiceList ) {
			String name = monitorService.getName();
			nameList.add(name);
			Service tempService = serviceMap.get(name);
			if(tempService != null) {
				if(tempService.getDeleteFlag()==0) {
					tempService.setDeleteFlag(1);
					updateList.add(tempService.getName());
				}
				continue;
			}
			tempService = serviceMap.get(name);
			if(tempService != null) {
				String error = "服务名【"+name+"】出现相同的类："+tempService.getClazz()+"与"+monitorService.getClazz();
				System.err.println(error);
				throw new CustomException("", error);
			}
			tempService = new Service(name, monitorService.getClazz());
			serviceMap.put(name, tempService);
			addList.add(tempService);
		}
		// Registry services whose name no MonitorService row carries get flag 0.
		List<String> deleteList = new ArrayList<>();
		for(Service service : serviceList) {
			String name = service.getName();
			if(nameList.contains(name)) {
				continue;
			}
			deleteList.add(name);
		}
		for(Service service : addList) {
			RPCDBManager.get().persist(service);
		}
		if(!deleteList.isEmpty()) {
			RPCDBManager.get().createNativeQuery("update t_service set delete_flag = 0 "+StringUtils.List2String(deleteList, "name")).executeUpdate();;
		}
		if(!updateList.isEmpty()) {
			RPCDBManager.get().createNativeQuery("update t_service set delete_flag = 1 "+StringUtils.List2String(updateList, "name")).executeUpdate();;
		}
		
		// Methods go through the same steps. Each ServiceMethod id is serviceName:methodName, and
		// the registry is keyed by service name, not by node.
		List<MonitorMethod> monitorMethodList = RPCDBManager.get().createQuery(" from MonitorMethod ").getResultList();
		List<ServiceMethod> methodList=  RPCDBManager.get().createQuery(" from ServiceMethod ").getResultList();
		for(ServiceMethod serviceMethod : methodList) {
			String serviceName = serviceMethod.getServiceName();
			LinkedHashMap<String,ServiceMethod> map = methodMap.get(serviceName);
			if(map == null) {
				map = new LinkedHashMap<>();
				methodMap.put(serviceName, map);
			}
			map.put(serviceMethod.getName(), serviceMethod);
		}
		List<ServiceMethod> addMethodList = new ArrayList<>();
		List<String> updateMethodList = new ArrayList<>();
		Set<String> methodNameSet = new HashSet<>();
		for(MonitorMethod monitorMethod : monitorMethodList ) {
			String serviceId = monitorMethod.getServiceId();
			String methodName = monitorMethod.getName();
			// A serviceId must split on ':' into exactly three parts, and its third part is the
			// service name, so "x:y:userService" gives "userService". Any other shape is skipped,
			// and is not counted as present either.
			String[] temp = serviceId.split(":");
			if(temp.length != 3) {
				continue;
			}
			String serviceName = temp[2];
			methodNameSet.add(serviceName+":"+methodName);
			if(methodMap.containsKey(serviceName)) {
				Map<String, ServiceMethod> tempMethodMap = methodMap.get(serviceName);
				ServiceMethod tempServiceMethod = tempMethodMap.get(methodName);
				if(tempServiceMethod != null) {
					if(tempServiceMethod.getDeleteFlag()==0) {
						tempServiceMethod.setDeleteFlag(1);
						updateMethodList.add(tempServiceMethod.getId());
					}
					continue;
				}
				ServiceMethod serviceMethod = new ServiceMethod(serviceName+":"+methodName, serviceName, methodName, monitorMethod.getReturnClass());
				tempMethodMap.put(methodName, serviceMethod);
				addMethodList.add(serviceMethod);
				continue;
			}
			LinkedHashMap<String,ServiceMethod> map = new LinkedHashMap<>();
			methodMap.put(serviceName, map);
			ServiceMethod serviceMethod = new ServiceMethod(serviceName+":"+monitorMethod.getName(), serviceName, methodName, monitorMethod.getReturnClass());
			map.put(methodName, serviceMethod);
			addMethodList.add(serviceMethod);
		}
		
		// Registry methods with no matching serviceName:methodName among the valid monitor rows
		// get flag 0.
		List<String> deleteMethodList = new ArrayList<>();
		for(ServiceMethod method : methodList) {
			if(methodNameSet.contains(method.getServiceName()+":"+method.getName())) {
				continue;
			}
			deleteMethodList.add(method.getId());
		}
		
		for(ServiceMethod seMethod : addMethodList) {
			RPCDBManager.get().persist(seMethod);
		}
		if(!deleteMethodList.isEmpty()) {
			// Ids are sent in chunks of 20 per native update, so each generated id filter holds at
			// most 20 ids.
			List<List<String>> smallLists = RpcUtils.splitList(deleteMethodList, 20);
			for(List<String> list : smallLists) {
				RPCDBManager.get().createNativeQuery("update t_method set delete_flag = 0 "+StringUtils.List2String(list, "id")).executeUpdate();;
			}
		}
		if(!updateMethodList.isEmpty()) {
			List<List<String>> smallLists = RpcUtils.splitList(updateMethodList, 20);
			for(List<String> list : smallLists) {
				RPCDBManager.get().createNativeQuery("update t_method set delete_flag = 1 "+StringUtils.List2String(list, "id")).executeUpdate();;
			}
		}
	}
	
	/**
	 * Method monitors changed since the last flush, keyed by id. The after hook fills it and
	 * monitorMethod2DB drains it.
	 */
	private static ConcurrentHashMap<String,MonitorMethod> callMonitorMethodMap = new ConcurrentHashMap<>();
	/**
	 * 设置本地节点调用前记录
	 */
	@RpcMethod(load = false)
	public static void setMonitorNodeCallBefore() {
		// Paired with setMonitorNodeCallAfter, which passes false to the same wait-count setter.
		// Both need localMonitorNode to be set.
		localMonitorNode.setCallWaitCount(true);
		localMonitorNode.setCallCount();
		localMonitorNode.setCallLastTime(StringUtils.getCurrentTime());
	}
	/**
	 * 调用结束后对于节点的处理
	 * @param callTotal
	 * @param exception
	 * @param timeOut
	 */
	@RpcMethod(load = false)
	public static void setMonitorNodeCallAfter(long callTotal,boolean exception,boolean timeOut) {
		// An error outranks a timeout, and only a call with neither updates the max and min times.
		// Setting the sync flag makes the next flush write the node.
		localMonitorNode.setCallWaitCount(false);
		if(exception) {
			localMonitorNode.setCallErrorCount();
		} else if(timeOut) {
			localMonitorNode.setCallTimeOutCount();
		} else {
			localMonitorNode.setCallMaxTime(callTotal);
			localMonitorNode.setCallMinTime(callTotal);
		}
		localMonitorNode.setSyncDB(true);
	}
	
	@RpcMethod(load = false)
	public static void setMonitorTableCallBefore(String serviceName,String methodName,String tableServiceCode) {
		// An unknown key gets a monitor created on the first call. The key is built from the
		// cluster address, method name and table code, so serviceName only fills the new entry's
		// serviceId.
		String clusterAddr = RPCParam.getClusterAddr();
		MonitorTable m = monitorTableMap.get(RpcUtils.getTableId(clusterAddr, methodName, tableServiceCode));
		if(StringUtils.isNull(m)) {
			m = new MonitorTable(serviceName, methodName, tableServiceCode);
			m.setServiceId(clusterAddr+":"+serviceName);
			monitorTableMap.put(RpcUtils.getTableId(RPCParam.getClusterAddr(), methodName, tableServiceCode), m);
		}
		m.setCallWaitCount(true);
		m.addCallCount();
	}
	
	@RpcMethod(load = false)
	public static void setMonitorTableCallAfter(String serviceName,String methodName,String tableServiceCode,long callTotal,boolean exception,boolean timeOut) {
		// Returns silently when no before hook created the entry. Otherwise it applies the same
		// error/timeout/success rule as the node hook and also updates the average time.
		MonitorTable m=  monitorTableMap.get(RpcUtils.getTableId(RPCParam.getClusterAddr(), methodName, tableServiceCode));
		if(m == null) {
			return;
		}
		String callTime = StringUtils.getCurrentTime();
		m.setCallFirstTime(callTime);
		m.setCallLastTime(callTime);
		m.setCallWaitCount(false);
		if(exception) {
			m.setCallErrorCount();
		} else if(timeOut) {
			m.setCallTimeOutCount();
		} else {
			m.setCallMinTime(callTotal);
			m.setCallMaxTime(callTotal);;
			m.setCallAveTime(callTotal);;
		}
		// Queues the table for the flush. Repeated calls reuse the same id key, so each table is
		// written at most once per flush.
		callMonitorTableMap.put(m.getId(), m);
	}
	/**
	 * 设置调用前的方法监控信息记录
	 * @param serviceName
	 * @param methodName
	 */
	@RpcMethod(load = false)
	public static void setMoitorMethodCallBefore(String serviceName,String methodName) {
		// Services or methods that were never registered by initMonitorMethodMap are ignored, so
		// unmonitored calls cost only two map lookups.
		LinkedHashMap<String, MonitorMethod> serviceMap = monitorServiceMethodMap.get(serviceName);
		if(serviceMap == null) {
			return;
		}
		MonitorMethod m = serviceMap.get(methodName);
		if(m == null) {
			return;
		}
		m.setCallWaitCount(true);
		m.addCallCount();
	}
	/**
	 * 调用后的方法监控信息统计
	 * @param serviceName
	 * @param methodName
	 * @param exception
	 * @param timeOut
	 */
	@RpcMethod(load = false)
	public static void setMonitorMethodCallAfter(String serviceName,String methodName,long callTotal,boolean exception,boolean timeOut) {
		String callTime = StringUtils.getCurrentTime();
		LinkedHashMap<String, MonitorMethod> serviceMap = monitorServiceMethodMap.get(serviceName);
		if(serviceMap == null) {
			return;
		}
		MonitorMethod m = serviceMap.get(methodName);
		if(m == null) {
			return;
		}
		// Mirrors the table after hook: first and last call times get the current time, and only
		// successful calls update the min, max and average times.
		m.setCallWaitCount(false);
		m.setCallFirstTime(callTime);
		m.setCallLastTime(callTime);
		if(exception) {
			m.setCallErrorCount();
		} else if(timeOut) {
			m.setCallTimeOutCount();
		} else {
			m.setCallMinTime(callTotal);
			m.setCallMaxTime(callTotal);;
			m.setCallAveTime(callTotal);;
		}
		// Queued by id for monitorMethod2DB. Repeated calls before a flush overwrite the same key.
		callMonitorMethodMap.put(m.getId(), m);
	}
	
	/**
	 * 定时任务--将本地节点的更新的监控信息同步到数据库
	 * @throws CustomException 
	 */
	@RpcMethod(load = false)
	private static void localMonitorNode2DB() throws CustomException {
		// The flag is cleared before writing, so a call that ends during the write sets it again
		// and is written by the next flush.
		if(localMonitorNode.isSyncDB()) {
			localMonitorNode.setSyncDB(false);
			RPCDBManager.execute(new DBexecuteVoid() {
				@Override
				public void execute(EntityManager manager) {
					// Writes only the counters and the max and min times, by id. Start time and
					// hardware fields are left to initLocalMonitorNode.
					RPCDBManager.get().createQuery("update MonitorNode set callCount="+localMonitorNode.getCallCount()+",callErrorCount=?,callTimeOutCount=?,callMaxTime=?,callMinTime=? where id=?")
					.setParameter(1, localMonitorNode.getCallErrorCount())
					.setParameter(2, localMonitorNode.getCallTimeOutCount())
					.setParameter(3, localMonitorNode.getCallMaxTime())
					.setParameter(4, localMonitorNode.getCallMinTime())
					.setParameter(5, localMonitorNode.getId())
					.executeUpdate();
				}
			});
		}
	}
	/**
	 * 定时任务向数据库同步表监控信息
	 * @throws CustomException 
	 */
	@RpcMethod(load = false)
	private static void monitorTable2DB() throws CustomException {
		if(callMonitorTableMap.isEmpty()) {
			return;
		}
		RPCDBManager.execute(new DBexecuteVoid() {
			@Override
			public void execute(EntityManager manager) {
				// Iterating a ConcurrentHashMap while removing from it is allowed. An entry
				// re-queued by a call during the write is written again on the next run.
				for(MonitorTable monitorTable : callMonitorTableMap.values()) {
					// 先移出再写入，写入期间新的调用会重新加入，留待下次同步
					callMonitorTableMap.remove(monitorTable.getId());
					int i = manager.createQuery(
							 "update MonitorTable set callCount=" + monitorTable.getCallCount()
							+",callWaitCount="+monitorTable.getCallWaitCount()
							+",callFirstTime='"+ monitorTable.getCallFirstTime()
							+"',callLastTime='"+ monitorTable.getCallLastTime()
							+"',callAveTime="+ monitorTable.getCallAveTime()
							+",callMinTime="+ monitorTable.getCallMinTime()
							+",callMaxTime="+ monitorTable.getCallMaxTime()
							+",callTimeOutCount="+monitorTable.getCallTimeOutCount()
							+",callErrorCount="+monitorTable.getCallErrorCount()
							+" where id = ?")
					.setParameter(1, monitorTable.getId())
					.executeUpdate();
					// An update count of 0 means no row has this id, so the record is persisted
					// instead. A persist failure is printed, and the remaining tables are still
					// processed.
					if(i==0) {
						try {
							manager.persist(monitorTable);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}
	/**
	 * 定时任务向数据库同步方法监控信息
	 * @throws CustomException 
	 */
	@RpcMethod(load = false)
	private static void monitorMethod2DB() throws CustomException {
		if(callMonitorMethodMap.isEmpty()) {
			return;
		}
		RPCDBManager.execute(new DBexecuteVoid() {
			@Override
			public void execute(EntityManager manager) {
				// Same drain pattern as the table flush but with no insert fallback. A method with
				// no row is taken off the queue and its update changes nothing.
				for(MonitorMethod monitorMethod : callMonitorMethodMap.values()) {
					callMonitorMethodMap.remove(monitorMethod.getId());
					manager.createQuery(
							 "update MonitorMethod set callCount=" + monitorMethod.getCallCount()
							+",callWaitCount="+monitorMethod.getCallWaitCount()
							+",callFirstTime='"+ monitorMethod.getCallFirstTime()
							+"',callLastTime='"+ monitorMethod.getCallLastTime()
							+"',callAveTime="+ monitorMethod.getCallAveTime()
							+",callMinTime="+ monitorMethod.getCallMinTime()
							+",callMaxTime="+ monitorMethod.getCallMaxTime()
							+",callTimeOutCount="+monitorMethod.getCallTimeOutCount()
							+",callErrorCount="+monitorMethod.getCallErrorCount()
							+" where id = ?")
					.setParameter(1, monitorMethod.getId())
					.executeUpdate();
				}
			}
		});
	}
	/**
	 * 设置节点是否有用性
	 * @param sendType
	 * @param address
	 * @param activateKey
	 * @param opearAddr
	 * @param enable
	 * @throws CustomException
	 */
	@RpcMethod(desc="启动禁用节点", load = true)
	public static void setEnableNode(int sendType,String address,String activateKey,String opearAddr,boolean enable) throws CustomException {
		// Delegates to SetEnableNodeCall. The service and method names passed are this RPC
		// method's own, and the trailing arguments repeat its parameters.
		new SetEnableNodeCall(enable, opearAddr)
				.execute(sendType,address, activateKey, "monitorManager", "setEnableNode",opearAddr, enable);
	}
	@RpcMethod(desc="启动禁用服务", load = true)
	public static void setEnableService(int sendType,String address,String activateKey,String opearAddr,String opearService,boolean enable) throws CustomException {
		new SetEnableServiceCall(enable, opearService, opearAddr)
				.execute(sendType,address, activateKey, "monitorManager", "setEnableService",opearAddr, opearService,enable);
	}
	@RpcMethod(desc="启动禁用方法", load = true)
	public static void setEnableMethod(int sendType,String address,String activateKey,String opearAddr,String opearService,String opearMethod,boolean enable) throws CustomException {
		new SetEnableMethodCall(enable, opearService, opearMethod, opearAddr)
				.execute(sendType,address, activateKey, "monitorManager", "setEnableMethod",opearAddr, opearService,opearMethod,enable);
	}
	@RpcMethod(load = false)
	public static void findEntry(NodeConf cfg) throws CustomException {
		// All nodes, newest start first, so get(0) on a filtered list is the most recently started
		// match. The local map below shadows the static monitorNodeMap.
		List<MonitorNode> list = RPCDBManager.get().createQuery("from MonitorNode order by startTime desc ").getResultList();
		int clusterPort = RPCParam.getClusterPort();
		int callPort = RPCParam.getCallPort();
		String name = RPCParam.getName();
		String localHost = RPCParam.getHost();
		
		List<Integer> localPort = new ArrayList<>();
		List<Integer> localCallPort = new ArrayList<>();
		Map<String, MonitorNode> monitorNodeMap = new HashMap<>();
		List<MonitorNode> localHostNodes = new ArrayList<>();
		for(MonitorNode monitorNode : list) {
			if(monitorNode.getHost().equals(localHost)) {
				localPort.add(monitorNode.getPort());
				localCallPort.add(monitorNode.getCallPort());
				monitorNodeMap.put(monitorNode.getId(), monitorNode);
				localHostNodes.add(monitorNode);
			}
		}
		// The four port branches test the local copies read above, not RPCParam. Exactly one of
		// them runs, even though an earlier branch changes RPCParam.
		if(RPCParam.isClientMode()) {
			// 客户端：当名称、集群端口、调用端口全为-1即全自动选择
			// 客户端：当集群端口为-1,并且设置了调用端口
			// 客户端：当调用端口-1,设置了集群端口
			// 客户端：当设置了集群端口与调用端口时
			if(clusterPort<=0 && callPort <=0) {
				// Client mode never reuses a stored node. Unset ports come from getLocalFreePort,
				// requested ports must match no node on this host and must be free, and the name
				// becomes the cluster address.
				RPCParam.setClusterPort(NodeUtils.getLocalFreePort());
				RPCParam.setCallPort(NodeUtils.getLocalFreePort());
			} 
			if(clusterPort<=0 && callPort >0) {
				if(NodeUtils.getNodeUsable(localHostNodes,-1,callPort) != null) {
					throw SystemCodeManager.ClusterCallPortHas;
				}
				if(!NodeUtils.isPortUsable(callPort)) {
					throw SystemCodeManager.ClusterPortUsed;
				}
				
				RPCParam.setClusterPort(NodeUtils.getLocalFreePort());
				RPCParam.setCallPort(callPort);
			} 
			if(clusterPort>0 && callPort <=0) {
				if(NodeUtils.getNodeUsable(localHostNodes,clusterPort,-1) != null) {
					throw SystemCodeManager.ClusterCPortHas;
				}
				if(!NodeUtils.isPortUsable(clusterPort)) {
					throw SystemCodeManager.ClusterPortUsed;
				}
				RPCParam.setClusterPort(clusterPort);
				RPCParam.setCallPort(NodeUtils.getLocalFreePort());
			}
			if(clusterPort>0 && callPort > 0) {
				if(NodeUtils.getNodeUsable(localHostNodes,clusterPort,callPort) != null) {
					throw SystemCodeManager.ClusterCPortHas;
				}
				if(!NodeUtils.isPortUsable(clusterPort) || !NodeUtils.isPortUsable(callPort)) {
					throw SystemCodeManager.ClusterPortUsed;
				}
				RPCParam.setClusterPort(clusterPort);
				RPCParam.setCallPort(callPort);
			}
			RPCParam.setName(RPCParam.getClusterAddr());
			return ;
		}
		
		// 当名称不为空情况
		if(!StringUtils.isNull(name)) {
			RPCParam.setName(name);
			List<MonitorNode> monitorNodeList = new ArrayList<>();
			for(MonitorNode monitorNode : list) {
				if(monitorNode.getName().equals(name)) {
					if(!monitorNode.getHost().equals(RPCParam.getHost())) {
						throw SystemCodeManager.ClusterNameUsed;
					}
					monitorNodeList.add(monitorNode);
				}
			}
			if(clusterPort<=0 && callPort <= 0) {
				// 两者端口均没有设置: 没有同名节点时随机取可用端口, 否则沿用数据库中该名称节点的端口
				if(monitorNodeList.isEmpty()) {
					RPCParam.setClusterPort(NodeUtils.getLocalFreePort());
					RPCParam.setCallPort(NodeUtils.getLocalFreePort());
					isNewNodeCreate = true;
				} else {
					MonitorNode tempNode = monitorNodeList.get(0);
					if(!NodeUtils.isNodePortUsable(tempNode)) {
						throw SystemCodeManager.ClusterNamePortUsed;
					}
					RPCParam.setClusterPort(tempNode.getPort());
					RPCParam.setCallPort(tempNode.getCallPort());
					Print.warn("【集群】从数据库中该host对应的节点中找到合适的集群端口号:"+tempNode.getPort()+"和调用端口号:"+tempNode.getCallPort());
					localMonitorNode = tempNode;
				}
			}
			
			if(clusterPort <= 0 && callPort > 0) {
				// Call端口已设置
				// 检查端口是否被占用
				if(!NodeUtils.isPortUsable(callPort)) {
					throw SystemCodeManager.ClusterCallPortUsed;
				}
				// 没有同名节点时: 调用端口已被其他节点使用则报错, 否则随机一个可用的集群端口
				// 有同名节点时: 调用端口需与该节点一致, 并使用该节点的集群端口
				if(monitorNodeList.isEmpty()) {
					MonitorNode tempNode = NodeUtils.getNodeUsable(localHostNodes,-1,callPort);
					if(tempNode != null) {
						throw SystemCodeManager.ClusterNameNoSameDbPort;
					}
					RPCParam.setClusterPort(NodeUtils.getLocalFreePort());
					isNewNodeCreate = true;
				} else {
					MonitorNode tempNode = monitorNodeList.get(0);
					if(tempNode.getCallPort() != callPort) {
						throw SystemCodeManager.ClusterPortNoSameDbName;
					}
					if(!NodeUtils.isNodePortUsable(tempNode)) {
						throw SystemCodeManager.ClusterNamePortUsed;
					}
					RPCParam.setClusterPort(tempNode.getPort());
					Print.warn("【集群】从数据库中该host对应的节点中找到合适的集群端口号:"+tempNode.getPort()+"和调用端口号:"+tempNode.getCallPort());
					localMonitorNode = monitorNodeMap.get(tempNode.getId());
				}
				RPCParam.setCallPort(callPort);
			}
			if(clusterPort > 0 && callPort <= 0) {
				// 集群端口号设置
				if(!NodeUtils.isPortUsable(clusterPort)) {
					throw SystemCodeManager.ClusterCPortUsed;
				}
				// 没有同名节点时: 集群端口已被其他节点使用则报错, 否则随机一个可用的调用端口
				// 有同名节点时: 集群端口需与该节点一致, 并使用该节点的调用端口
				if(monitorNodeList.isEmpty()) {
					MonitorNode tempNode = NodeUtils.getNodeUsable(localHostNodes,clusterPort,-1);
					if(tempNode != null) {
						throw SystemCodeManager.ClusterNameNoSameDbPort;
					}
					RPCParam.setCallPort(NodeUtils.getLocalFreePort());
					isNewNodeCreate = true;
				} else {
					MonitorNode tempNode = monitorNodeList.get(0);
					if(tempNode.getPort() != clusterPort) {
						throw SystemCodeManager.ClusterPortNoSameDbName;
					}
					if(!NodeUtils.isNodePortUsable(tempNode)) {
						throw SystemCodeManager.ClusterNamePortUsed;
					}
					RPCParam.setCallPort(tempNode.getCallPort());
					Print.warn("【集群】从数据库中该host对应的节点中找到合适的集群端口号:"+tempNode.getPort()+"和调用端口号:"+tempNode.getCallPort());
					localMonitorNode = monitorNodeMap.get(tempNode.getId());
				}
				RPCParam.setClusterPort(clusterPort);
			}
			if(clusterPort > 0 && callPort > 0) {
				if(!NodeUtils.isPortUsable(clusterPort) || !NodeUtils.isPortUsable(callPort)) {
					throw SystemCodeManager.ClusterPortUsed;
				}
				// 没有同名节点时: 两端口已被其他节点使用则报错
				// 有同名节点时: 两端口需与该节点一致, 否则报错
				if(monitorNodeList.isEmpty()) {
					MonitorNode tempNode = NodeUtils.getNodeUsable(localHostNodes,clusterPort,callPort);
					if(tempNode != null) {
						throw SystemCodeManager.ClusterNameNoSameDbPort;
					}
					isNewNodeCreate = true;
				} else {
					MonitorNode tempNode = monitorNodeList.get(0);
					if(tempNode.getPort() != clusterPort) {
						throw SystemCodeManager.ClusterPortNoSameDbName;
					}
					if(tempNode.getCallPort() != callPort) {
						throw SystemCodeManager.ClusterNamePortUsed;
					}
					Print.warn("【集群】从数据库中该host对应的节点中找到合适的集群端口号:"+tempNode.getPort()+"和调用端口号:"+tempNode.getCallPort());
					localMonitorNode = monitorNodeMap.get(tempNode.getId());
				}
				RPCParam.setClusterPort(clusterPort);
				RPCParam.setCallPort(callPort);
			}
			return;
		}
		
		// Unnamed and no ports: the first usable node on this host is reused, with its ports, name
		// and record. Failing that, both ports are random, the name becomes the cluster address
		// and a new node is flagged.
		if(clusterPort<=0 && callPort <= 0) {
			// 这种情况是名称及两端口未定义
			// 查询是否主机下是否有可用节点，如果有那么从数据库中该主机的节点信息中获取到对应的端口号
			// 如果没有那么随机在这台主机上获取2个可用端口
			MonitorNode tempNode = NodeUtils.getNodeUsable(localHostNodes);
			if(tempNode == null) {
				// 该主机下没有可用节点
				RPCParam.setClusterPort(NodeUtils.getLocalFreePort());
				RPCParam.setCallPort(NodeUtils.getLocalFreePort());
				RPCParam.setName(RPCParam.getClusterAddr());
				isNewNodeCreate = true;
			} else {
				Print.warn("【集群】从数据库中该host对应的节点中找到合适的集群端口号:"+tempNode.getPort()+"和调用端口号:"+tempNode.getCallPort());
				// 该主机下有可用节点
				RPCParam.setClusterPort(tempNode.getPort());
				RPCParam.setCallPort(tempNode.getCallPort());
				RPCParam.setName(tempNode.getName());
				localMonitorNode = monitorNodeMap.get(tempNode.getId());
			}
		} 
		if(clusterPort<=0 && callPort > 0) {
			// 端口号设置
			if(!NodeUtils.isPortUsable(callPort)) {
				throw SystemCodeManager.ClusterCallPortUsed;
			} 
			// A node on this host holding the requested call port is reused when its ports are
			// free. Otherwise a random cluster port is paired with the requested call port under a
			// new name.
			MonitorNode tempNode = NodeUtils.getNodeUsable(localHostNodes,-1,callPort);
			if(tempNode == null) {
				// 该主机下没有可用节点, 对应调用端口不对应节点关系
				RPCParam.setClusterPort(NodeUtils.getLocalFreePort());
				RPCParam.setName(RPCParam.getClusterAddr());
				isNewNodeCreate = true;
			} else {
				// 该主机下有可用节点, 对应调用端口不对应节点关系
				if(!NodeUtils.isNodePortUsable(tempNode)) {
					throw SystemCodeManager.ClusterDbCallPortUsed;
				}
				Print.warn("【集群】从数据库中该host对应的节点中找到合适的集群端口号:"+tempNode.getPort()+"和调用端口号:"+tempNode.getCallPort());
				RPCParam.setClusterPort(tempNode.getPort());
				RPCParam.setName(tempNode.getName());
				localMonitorNode = monitorNodeMap.get(tempNode.getId());
			}
			RPCParam.setCallPort(callPort);
		} 
		if(clusterPort > 0 && callPort <= 0) {
			// 端口号设置
			if(!NodeUtils.isPortUsable(clusterPort)) {
				throw SystemCodeManager.ClusterCPortUsed;
			} 
			// A node on this host holding the requested cluster port is reused when its ports are
			// free. Otherwise a random call port is paired with the requested cluster port under a
			// new name.
			MonitorNode tempNode = NodeUtils.getNodeUsable(localHostNodes,clusterPort,-1);
			if(tempNode == null) {
				// 该主机下没有可用节点, 对应集群端口不对应节点关系
				RPCParam.setCallPort(NodeUtils.getLocalFreePort());
				RPCParam.setClusterPort(clusterPort);
				RPCParam.setName(RPCParam.getClusterAddr());
				isNewNodeCreate = true;
			} else {
				// 该主机下有可用节点, 对应集群端口不对应节点关系
				if(!NodeUtils.isNodePortUsable(tempNode)) {
					throw SystemCodeManager.ClusterDbCPortUsed;
				}
				Print.warn("【集群】从数据库中该host对应的节点中找到合适的集群端口号:"+tempNode.getPort()+"和调用端口号:"+tempNode.getCallPort());
				RPCParam.setCallPort(tempNode.getCallPort());
				RPCParam.setClusterPort(clusterPort);
				RPCParam.setName(tempNode.getName());
				localMonitorNode = monitorNodeMap.get(tempNode.getId());
			}
		} 
		if(clusterPort > 0 && callPort > 0) {
			if(!NodeUtils.isPortUsable(clusterPort) || !NodeUtils.isPortUsable(callPort)) {
				throw SystemCodeManager.ClusterPortUsed;
			}
			// 两个节点对应相同才算合法
			MonitorNode tempNode = NodeUtils.getNodeUsable(localHostNodes,clusterPort,callPort);
			// When no node matches, the requested ports are used under the cluster-address name.
			// This branch leaves isNewNodeCreate as it was, unlike the other no-match branches.
			if(tempNode == null) {
				// 两节点均不重复，那么两个端口都可以绑定到一个节点上面
				RPCParam.setClusterPort(clusterPort);
				RPCParam.setCallPort(callPort);
				RPCParam.setName(RPCParam.getClusterAddr());
			} else {
				// 两个端口有可用节点
				if(tempNode.getPort() != clusterPort || tempNode.getCallPort() != callPort) {
					throw SystemCodeManager.ClusterPortNoSameDb;
				}
				RPCParam.setName(tempNode.getName());
				RPCParam.setClusterPort(clusterPort);
				RPCParam.setCallPort(callPort);
				localMonitorNode = monitorNodeMap.get(tempNode.getId());
			}
		}
	}
	
	@RpcMethod(load = false)
	public static long getCailWaitCount() {
		// Returns -1 before the local node exists, so callers can tell "not started" apart from a
		// wait count of 0.
		if(localMonitorNode == null) {
			return -1;
		}
		return localMonitorNode.getCallWaitCount();
	}
	
	@RpcMethod(load = false)
	public static MonitorMethod getMonitorMethod(String service,String method) {
		// Returns null for an unknown service, for a service with no monitored methods, or for an
		// unknown method name.
		Map<String,MonitorMethod> methodMap = monitorServiceMethodMap.get(service);
		if(methodMap == null || methodMap.isEmpty() ) {
			return null;
		}
		MonitorMethod monitorMethod = methodMap.get(method);
		if(monitorMethod != null) {
			return monitorMethod;
		}
		return null;
	}
	@RpcMethod(load = false)
	public static MonitorTable getMonitorTable(String serviceCode) {
		// 表监控按表id保存：取本节点该表服务的getData监控
		return monitorTableMap.get(RpcUtils.getTableId(RPCParam.getClusterAddr(), "getData", serviceCode));
	}
	/**
	 * Returns the registry row loaded by initServiceMethod, or null before that runs or for an
	 * unknown name.
	 */
	public static Service getService(String serviceName) {
		return serviceMap.get(serviceName);
	}
	public static boolean isNoAuth(String serviceName) {
		// True only when the service's auth value equals SystemData.AuthPass. An unknown service
		// gives false.
		Service service = serviceMap.get(serviceName);
		if(service == null) {
			return false;
		}
		if(service.getAuth() == SystemData.AuthPass) {
			return true;
		}
		return false;
	}
	public static boolean isNoAuthMehod(String serviceName,String methodName) {
		// The same rule applied per method: a missing service map or an unknown method gives
		// false, so auth is bypassed only by an explicit AuthPass.
		Map<String, ServiceMethod> map = methodMap.get(serviceName);
		if(map == null) {
			return false;
		}
		ServiceMethod serviceMethod = map.get(methodName);
		if(serviceMethod == null) {
			return false;
		}
		if(serviceMethod.getAuth() == SystemData.AuthPass) {
			return true;
		}
		return false;
	}
}
