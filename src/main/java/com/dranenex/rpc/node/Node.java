package com.dranenex.rpc.node;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.meta.ClassMeta;
import com.dranenex.reflect.meta.MethodMeta;
import com.dranenex.rpc.auth.AuthManager;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.limit.GloablLimitCallManager;
import com.dranenex.rpc.monitor.MonitorManager;

import java.util.Map;

/**
 * 【集群】节点和本服务器相关
 */
public final class Node {

    /**
     * Only one of these is normally set, depending on client or server mode. getNodeInfo prefers
     * serverInfo when both are present.
     */
    private static ServerInfo serverInfo;
    private static ClientInfo clientInfo;
    /**
     * 本地地址
     */
    private static String address;

    /**
     * 构造函数
     */
    private Node() {
    }

    /**
     * 【集群】刷新重新连接后调用的方法         重新同步数据库相关数据（认证，全局限制，监控）
     * <p>1.1 	重新开启认证管理   1.2 重新开启全局限制管理器    1.3 如果不是调用端模式，开启监控管理</p>
     *
     * @throws CustomException 异常信息
     */
    public static void reStart() throws CustomException {
        // Order matters: authentication is restored first, then global limits. Monitoring is
        // restored only on server nodes.
        Print.info("【集群】重新同步数据库数据");
        // 1.1 	重新开启认证管理
        AuthManager.init();
        // 1.2 	重新开启全局限制管理器
        GloablLimitCallManager.init();
        // 1.3 	如果不是调用端模式，开启监控管理
        if (!RPCParam.isClientMode()) {
            MonitorManager.init();
        }
    }

    /**
     * 【集群】获得本地已加载的类
     *
     * @return Map<String, ClassMeta> 类集合图
     */
    public static Map<String, ClassMeta> getService() {
        // Reads serverInfo directly, so this throws NullPointerException when only clientInfo has
        // been set.
        return serverInfo.getServiceInfoMap();
    }

    /**
     * 获取节点信息
     *
     * @return NodeInfo 节点信息
     */
    public static NodeInfo getNodeInfo() {
        // Falls back to clientInfo only when serverInfo is null. It returns null if neither has
        // been set.
        return (serverInfo != null) ? serverInfo : clientInfo;
    }

    /**
     * 获取服务信息
     *
     * @return ServerInfo 服务信息
     */
    public static ServerInfo getServerInfo() {
        return serverInfo;
    }

    /**
     * 设置服务信息
     *
     * @param serverInfo 服务信息
     */
    public static void setServerInfo(ServerInfo serverInfo) {
        Node.serverInfo = serverInfo;
    }

    /**
     * 设置客户端信息
     *
     * @param clientInfo 客户端信息
     */
    public static void setClientInfo(ClientInfo clientInfo) {
        Node.clientInfo = clientInfo;
    }

    /**
     * 获得客户端信息
     *
     * @return ClientInfo  客户端信息
     */
    public static ClientInfo getClientInfo() {
        return clientInfo;
    }

    /**
     * 获取本地类
     *
     * @param serviceName 服务（类）名
     * @return ClassMeta    类
     */
    public static ClassMeta getServiceClass(String serviceName) {
        // Returns null for an unknown service name.
        return serverInfo.getServiceInfoMap().get(serviceName);
    }

    /**
     * 获取本地服务
     *
     * @param serviceName 服务(类)名
     * @param methodName  方法名
     * @return MethodMeta 方法元
     */
    public static MethodMeta getServiceMethod(String serviceName, String methodName) {
        // Takes only the first overload with this name. An unknown service throws
        // NullPointerException, and a method with no entries fails on get(0).
        return getServiceClass(serviceName).getMethodMetas(methodName).get(0);
    }

    /**
     * 获取MAC
     *
     * @return String MAC
     */
    public static String getMac() {
        // Chooses by the client-mode flag, not by which info object is set. The info object for
        // the current mode must therefore exist.
        return (RPCParam.isClientMode()) ? clientInfo.getMac() : serverInfo.getMac();
    }

    /**
     * 得到CpuId
     *
     * @return String CpuId
     */
    public static String getCpuId() {
        return (RPCParam.isClientMode()) ? clientInfo.getCpuId() : serverInfo.getCpuId();
    }

    /**
     * 得到主板
     *
     * @return String 主板
     */
    public static String getMotherboard() {
        return (RPCParam.isClientMode()) ? clientInfo.getMotherboard() : serverInfo.getMotherboard();
    }

    /**
     * 得到地址
     */
    public static String getAddress() {
        // Stays null until setAddress has been called.
        return address;
    }

    /**
     * 设置地址
     */
    public static void setAddress() {
        // Copies the cluster address at call time. Later changes to RPCParam are not picked up
        // until this is called again.
        Node.address = RPCParam.getClusterAddr();
    }

}
