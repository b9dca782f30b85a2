/*
 * Shared constants for the RPC core: log section labels, cluster message labels, and the service
 * and method names of the built-in authorization, monitor, data-service, local limit and config
 * services. Two name sets answer membership questions. systemServiceSet is fixed in the static
 * block, while noUserKeyServiceSet starts empty and grows only through addNoUserKeyService.
 * clusterTypeMap turns a ClusterMessageType into its label and is also filled once during class
 * initialization.
 */
package com.dranenex.rpc.core;

import com.dranenex.rpc.cluster.util.ClusterMessageType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SystemData {
    /**
     * Holds the four cluster message types put in the static block; any type not put there looks
     * up as null.
     */
    public final static Map<ClusterMessageType,String> clusterTypeMap = new HashMap<>();

    public final static int AuthPass = -99;


    /**
     * 启动信息
     */
    public final static String ModelStart = "【启动】";

    /**
     * 集群信息
     */
    public final static String ModelCluster = "【集群】";

    /**
     * 调用信息
     */
    public final static String ModelCall = "【调用】";

    /**
     * 验证信息
     */
    public final static String ModelAuth = "验证";

    /**
     * 监控信息
     */
    public final static String ModelMonitor = "【监控】";

    /**
     * 负载信息
     */
    public final static String ModelLoad = "负载";

    /**
     * 限流信息
     */
    public final static String ModeLimit = "限流";

    /**
     * socket信息
     */
    public final static String ModeSocket = "【socket】";

    /**
     * 远程通知信息
     */
    public final static String ModeRemoteNotice = "【远程通知】";

    /****************集群信息****************/
    public final static String MethodClusterClientJoin = "客户端加入";

    public final static String MethodClusterClientUpdate = "客户端更新";

    public final static String MethodClusterServerJoin = "服务端加入";

    public final static String MethodClusterServerUpdate = "服务端更新";
    /*******服务************/
    /**
     * 权限服务名
     */
    public final static String SERVICE_AUTHMANAGER = "authManager1";

    /**
     * 删除用户
     */
    public final static String METHOD_DELETE_USER = "deleteUser";

    /**
     * 禁用用户
     */
    public final static String METHOD_DISABLE_USER = "disableUser";

    /**
     * 启用用户
     */
    public final static String METHOD_ENABLE_USER = "enableUser";

    /**
     * 添加用户
     */
    public final static String METHOD_ADD_USER = "addUser";

    /**
     * 添加方法
     */
    public final static String METHOD_ADD_METHODS = "addUserMethods";

    /**
     * 禁用方法
     */
    public final static String METHOD_DISABLE_METHODS = "disableUserMethods";

    /**
     * 启用方法
     */
    public final static String METHOD_ENABLE_METHODS = "enableUserMethods";

    /**
     * 删除方法
     */
    public final static String METHOD_DELETE_METHODS = "deleteUserMethods";

    /**
     * 添加用户表服务
     */
    public final static String METHOD_ADD_TABLE_SERVICES = "addUserTableServices";

    /**
     * 删除用户表服务
     */
    public final static String METHOD_DELETE_TABLE_SERVICES = "deleteUserTableServices";

    /**
     * 禁用用户表服务
     */
    public final static String METHOD_DISABLE_TABLE_SERVICES = "disableUserTableServices";

    /**
     * 启用用户表服务
     */
    public final static String METHOD_ENABLE_TABLE_SERVICES = "enableUserTableServices";

    /**
     * 监控服务
     */
    public final static String SERVICE_MONITORMANAGER = "monitorManager";

    /**
     * 获取节点信息
     */
    public final static String METHOD_GET_MONITOR_NODES = "getMonitorNodes";

    /**
     * 获取本地节点
     */
    public final static String METHOD_GET_lOCAL_MONITOR_NODES = "getLocalMonitorNode";

    /**
     * 获取服务信息
     */
    public final static String METHOD_GET_MONITOR_SERVICE = "getMonitorServiceList";

    /**
     * 获取方法信息
     */
    public final static String METHOD_GET_MONITOR_METHOD = "getMonitorMethodList";

    /**
     * 禁用启用节点
     */
    public final static String METHOD_SET_ENABLE_NODE = "setEnableNode";

    /**
     * 禁用启用服务
     */
    public final static String METHOD_SET_ENABLE_SERVICE = "setEnableService";

    /**
     * 禁用启用方法
     */
    public final static String METHOD_SET_ENABLE_METHOD = "setEnableMethod";


    /**
     * 数据服务管理
     */
    public final static String SERVICE_DATA_SERVICE_MANAGER = "dataServiceManager1";

    /**
     * 删除表数据服务
     */
    public final static String DELETE_TABLEMETA = "deleteTableMeta";

    /**
     * 本地限流服务
     */
    public final static String SERVICE_LOCAL_LIMIT_CALLMANAGER = "localLimitCallManager";

    public final static String METHOD_CLEAR_USER_METHOD = "clearUserMethod";

    public final static String METHOD_CLEAR_USER_TABLE = "clearUserTable";

    /**
     * 配置管理
     */
    public final static String SERVICE_CONFIGMANAGER = "configManager";

    /**
     * 设置时间
     */
    public final static String METHOD_SET_TIME = "setTime";



    /**
     * Not final and empty at load; it holds only what addNoUserKeyService has added, so
     * isNoUserKeyService is false for every service until one is registered.
     */
    private static Set<String> noUserKeyServiceSet = new HashSet<>();

    /**
     * Fixed after class initialization, since no method here adds to it.
     */
    private static final Set<String> systemServiceSet = new HashSet<>();

    /**
     * Registering the same name twice leaves a single entry, because HashSet ignores duplicates.
     */
    public static void addNoUserKeyService(String service){
        noUserKeyServiceSet.add(service);
    }

    /**
     * Exact, case-sensitive match against the names registered so far.
     */
    public static boolean isNoUserKeyService(String service){
        return noUserKeyServiceSet.contains(service);
    }

    static {
        // Filled during class initialization, so the map is complete before any other code can
        // read it.
        clusterTypeMap.put(ClusterMessageType.CLIENT_JOIN,MethodClusterClientJoin);
        clusterTypeMap.put(ClusterMessageType.SERVER_JOIN,MethodClusterServerJoin);
        clusterTypeMap.put(ClusterMessageType.CLIENT_UPDATE,MethodClusterClientUpdate);
        clusterTypeMap.put(ClusterMessageType.SERVER_UPDATE,MethodClusterServerUpdate);

        // Names come from the constants above, so renaming e.g. SERVICE_AUTHMANAGER also changes
        // which service counts as a system service; "clusterManager" is the only entry written as
        // a literal.
        systemServiceSet.add(SystemData.SERVICE_AUTHMANAGER);
        systemServiceSet.add(SystemData.SERVICE_MONITORMANAGER);
        systemServiceSet.add(SystemData.SERVICE_LOCAL_LIMIT_CALLMANAGER);
        systemServiceSet.add("clusterManager");
    }

    /**
     * True only for the four names added above: "authManager1" matches but "authManager" does not,
     * and dataServiceManager1 and configManager are not system services here.
     */
    public static boolean isSystemService(String serviceName){
        return systemServiceSet.contains(serviceName);
    }
}
