/*
 * Catalogue of RPC result codes. Each failure is a prebuilt CustomException, or in one case a
 * Response, that pairs a numeric code string with a Chinese message. The codes are grouped by
 * leading digit: cluster setup (2xxxx), calls (3xxxx), authorization (5xxxx), rate limits (6xxxx)
 * and socket handling (7xxxx). Callers use the shared constants directly, or the static factory
 * methods at the end, which reuse a constant's key but build a fresh message naming the service
 * and method. Two collections are filled once in the static block and back the lookup methods:
 * codeMessageMap serves get, and exitException serves isExitException. Static fields initialize in
 * textual order, so the constants, then the two collections, then the block must keep that order.
 */
package com.dranenex.rpc.core;

import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.call.client.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static members, so it works as a namespace of codes and is never needed as an
 * instance.
 */
public class SystemCodeManager {

    /**
     * Looks the code up in codeMessageMap, which holds only OperSuccess and OperDbFail, so any
     * other key such as "30001" yields null from HashMap.get.
     */
    public static String get(String key){
        return codeMessageMap.get(key);
    }

    /**
     * Tells whether a code belongs to one of the cluster setup failures registered in
     * exitException; for example "20002" (ClusterPortUsed) gives true, while "20017"
     * (ClusterNoEntry) and "30001" give false because they were never added.
     */
    public static boolean isExitException(String key){
        // Linear scan over the list that stops at the first match.
        for(CustomException customException:exitException){
            // Matching is on the code string rather than on object identity, so callers pass the
            // key of the exception they hold, not the exception itself.
            if(customException.getKey().equals(key)){
                return true;
            }
        }
        // Reached for every key with no match in the list, including all codes outside the
        // registered cluster group.
        return false;
    }

    /**
     * 操作成功
     */
    public final static String OperSuccess = "10000";

    /**
     * 操作数据库失败
     */
    public final static String OperDbFail = "10001";

    /**
     * 停止本地调用的key
     */
    public final static String LoginPersonNoSet="loginPersonNoSet";

    /**
     * Its key is the non-numeric LoginPersonNoSet value instead of a five-digit code, so comparing
     * a key against LoginPersonNoSet picks out this one case.
     */
    public final static CustomException LoginPersonNoSetException = new CustomException(LoginPersonNoSet,"只有这个key才停止本地调用，不经过远程调用！");

    /********************集群管理**********************/
    public final static CustomException ClusterCallPortHas = new CustomException("20001","设置的调用端口号在数据库中存在");

    public final static CustomException ClusterPortUsed = new CustomException("20002","设置的集群端口号或调用端口号已经被使用");

    public final static CustomException ClusterCPortHas = new CustomException("20003","设置的集群端口号在数据库中存在");

    public final static CustomException ClusterCallPortUsed = new CustomException("20004","设置的调用端口号已经被使用");

    public final static CustomException ClusterCPortUsed = new CustomException("20005","设置的集群端口号已经被使用");

    public final static CustomException ClusterPortNoSameDb = new CustomException("20006","设置的端口号与数据库对应的端口号不一致");

    public final static CustomException ClusterNameUsed = new CustomException("20007","设置的名字已经被别的主机使用");

    public final static CustomException ClusterNamePortUsed = new CustomException("20008","设置的名字对应的端口号已经被使用");

    public final static CustomException ClusterNameNoSameDbPort = new CustomException("20009","设置的端口号已经在数据库存在，但设置的名字与数据库该端口号对应的名字不一致");

    public final static CustomException ClusterPortNoSameDbName = new CustomException("20010","设置的节点名字已经在数据库存在，但设置端口号与数据库该名字对应的端口号不一致");

    public final static CustomException ClusterGetHostError = new CustomException("20012","本机ip地址获取错误");

    public final static CustomException ClusterDbCallPortUsed = new CustomException("20015","设置的集群端口号已经在数据库存在，但对应的调用端口被使用");

    public final static CustomException ClusterDbCPortUsed = new CustomException("20016","设置的调用端口号已经在数据库存在，但对应的集群端口被使");

    public final static CustomException ClusterNoEntry = new CustomException("20017","没有集群入口");



    /****************************调用异常******************************************/
    /**
     * 服务名为空
     */
    public final static CustomException CailServerNameNull = new CustomException("30001","服务名不能为空！");

    /**
     * 方法名为空
     */
    public final static CustomException CailMethodNameNull = new CustomException("30002","方法名不能为空");

    /**
     * 调用超时
     */
    public final static CustomException CailTimeOut = new CustomException("30003","调用超时");

    public final static CustomException CailFail = new CustomException("30004","调用失败");

    public final static CustomException CailNoServer = new CustomException("30005","没有性能合适的服务器");

    /**
     * Built as a Response rather than a CustomException, unlike every other constant in the 3xxxx
     * call range.
     */
    public final static Response CailRequestNull = new Response("30006","请求对象不能为空！");

    public final static CustomException CailAddrError = new CustomException("30007","指定的调用地址不存在或者不正确");

    public final static CustomException CailNoService = new CustomException("30009","调用服务不存在或者被禁用");

    public final static CustomException CailParamTypeNull = new CustomException("30011","请设置请求值类型空");

    public final static CustomException CailHostNull = new CustomException("30012","host地址不能为空");

    public final static CustomException CailPortNull = new CustomException("30013","port地址不能为空");

    public final static CustomException CailValueTypeError = new CustomException("30014","请求的值类型未知");

    public final static CustomException CailNoLoadService = new CustomException("30015","指定的调用地址没装载任何服务");

    public final static CustomException CailLoalFail = new CustomException("30016","本地调用失败");

    public final static CustomException CailSHandleError = new CustomException("30017","服务器反射处理失败");

    public final static CustomException CailLHandleError = new CustomException("30019","本地反射处理失败");

    public final static CustomException CailNode = new CustomException("30020","");

    public final static CustomException CailClusterMethodNoFind = new CustomException("30023","集群中没有可用的服务");

    public final static CustomException CailSendFail = new CustomException("30024","发送失败");

    public final static CustomException CailParamNumError = new CustomException("30027","API的参数数量不匹配");

    /************************鉴权管理******************************************/
    public final static CustomException AuthNoUser = new CustomException("50001","用户不存在");

    public final static CustomException AuthUserDisable = new CustomException("50002","用户已被禁用");

    public final static CustomException AuthNoHasMethod = new CustomException("50003","用户没有授权该方法");

    public final static CustomException AuthMethodDisable = new CustomException("50004","用户方法被禁用");

    public final static CustomException AuthTableDisable = new CustomException("50005","用户表服务被禁用");

    public final static CustomException AuthTableNoStart= new CustomException("50006","服务还不能开始使用");

    public final static CustomException AuthTableOverDue= new CustomException("50007","服务使用过期");

    public final static CustomException AuthUserKeyError= new CustomException("50008","userkey不合法");

    public final static CustomException AuthTableNull=new CustomException("50009","表服务码不能为空");

    public final static CustomException AuthNoHasTable=new CustomException("50010","用户没有授权该数据服务");

    public final static CustomException AuthDeletePersonIdNull= new CustomException("50011","删除操作的personId不能为空");

    public final static CustomException AuthDisablePersonIdNull= new CustomException("50012","禁用操作的personId不能为空");

    public final static CustomException AuthEnablePersonIdNull= new CustomException("50013","启用操作的personId不能为空");

    public final static CustomException AuthDeleteTableNull= new CustomException("50014","删除的用户表编码列表不能为");

    public final static CustomException AuthAddTableNull=new CustomException("50015","添加的用户表编码列表不能为空");

    public final static CustomException AuthEnableTableNull=new CustomException("50016","启用的用户表编码列表不能为空");

    public final static CustomException AuthDisableTableNull=new CustomException("50017","禁用的用户表编码列表不能为空");

    public final static CustomException AuthUserKeyNull=new CustomException("50018","userKey不能为空");

    public final static CustomException AuthOperUserNull= new CustomException("50028","操作的用户不存在");

    public final static CustomException AuthAddPersonIdNull= new CustomException("50029","添加操作的personId不能为空");

    public final static CustomException AuthDeleteMethodNull= new CustomException("50030","删除的用户方法列表不能为空");

    public final static CustomException AuthAddMethodNull= new CustomException("50031","添加的用户方法列表不能为空");

    public final static CustomException AuthEnableMethodNull= new CustomException("50032","启用的用户方法列表不能为空");

    public final static CustomException AuthDisableMethodNull= new CustomException("50033","禁用的用户方法列表不能为空");

    /**********************限流限次管理******************************************/
    public final static CustomException LimitUsedCountOut = new CustomException("60001","已经超过使用的调用次数");

    public final static CustomException LimitTimeCountOut = new CustomException("60002","调用超出规定时间限额");

    /**
     * The 7xxxx socket codes sit under the rate-limit banner but form a separate numeric range of
     * their own.
     */
    public final static CustomException SocketHandlerError = new CustomException("70001","Socket服务处理请求出错");

    public final static CustomException SocketHandlerJsonError = new CustomException("70002","Socket服务接收的JSON格式出错");

    public final static CustomException SocketHandelerRequestIdNull = new CustomException("70003","Socket服务接收的requestId不能为空");

    public final static CustomException SocketUnavailable = new CustomException("70004","远程Socket不可用");

    /**
     * Code-to-message table read by get; entries are added only in the static block below, never
     * by the constants themselves.
     */
    public static final Map<String,String> codeMessageMap= new HashMap<>();
    /**
     * Cluster setup failures checked by isExitException; it must be declared after the constants
     * and before the static block so that both the list and its elements are non-null when the
     * block runs.
     */
    public static final List<CustomException> exitException = new ArrayList<>();

    static {
        // Only these two codes get plain text here; the exception constants keep their messages
        // inside their own CustomException objects.
        codeMessageMap.put(OperSuccess,"操作成功");
        codeMessageMap.put(OperDbFail,"数据库操作失败");

        // Registers the cluster port, name and host-address failures from the 2xxxx block.
        exitException.add(ClusterCallPortHas);
        exitException.add(ClusterCallPortHas);
        exitException.add(ClusterPortUsed);
        exitException.add(ClusterCPortHas);
        exitException.add(ClusterCallPortUsed);
        exitException.add(ClusterCPortUsed);
        exitException.add(ClusterPortNoSameDb);
        exitException.add(ClusterNameUsed);
        exitException.add(ClusterNamePortUsed);
        exitException.add(ClusterNameNoSameDbPort);
        exitException.add(ClusterPortNoSameDbName);
        exitException.add(ClusterGetHostError);
        exitException.add(ClusterDbCPortUsed);
        exitException.add(ClusterDbCallPortUsed);
    }



    /*********************调用异常********************************/
    public final static CustomException CailError(String serviceName,String methodName,String code,String error){
        // Generic builder where the caller chooses the code; serviceName "order", methodName
        // "create" and error "超时" give the message 调用【order】【create】超时.
        return new CustomException(code,"调用【" + serviceName+ "】【"+ methodName +"】" + error);
    }

    public final static CustomException CailNoServer(String serviceName,String methodName){
        // Reuses the 30005 key of the CailNoServer field; the field and this method share a name,
        // and CailNoServer.getKey() resolves to the field because it is not a call.
        return new CustomException(CailNoServer.getKey(),"调用【" + serviceName +"】【"+ methodName +"】没有性能合适的服务器");
    }

    public final static Response CailTimeOut(String serviceName,String methodName,long time){
        // Returns a Response instead of throwing; time is appended right after the text with no
        // unit or separator, so time 3000 produces …】超时3000.
        return new Response(CailTimeOut.getKey(),"调用【" + serviceName +"】【"+ methodName +"】超时" + time);
    }

    public final static void CailTimeOutException(String serviceName,String methodName,long time) throws CustomException {
        // Same code and message as CailTimeOut(String,String,long), but thrown as a
        // CustomException, so this method never returns normally.
        throw new CustomException(CailTimeOut.getKey(),"调用【" + serviceName +"】【"+ methodName +"】超时" + time);
    }

    public final static CustomException CailFail(String serviceName,String methodName){
        // Builds a new exception on every call, leaving the shared CailFail constant with its
        // generic message while this one names the service and method.
        return new CustomException(CailFail.getKey(),"调用【" + serviceName +"】【"+ methodName +"】失败");
    }

    public final static CustomException CailAddrError(String serviceName,String methodName,String error){
        // Unlike its siblings it passes error as a separate third constructor argument instead of
        // appending it, so the built prefix, e.g. 调用【order】【create】, does not itself contain
        // error.
        return new CustomException(CailAddrError.getKey(),"调用【" + serviceName+"】【"+ methodName +"】" ,error);
    }

    public final static Response CailLoalFail(String serviceName,String methodName,String error){
        // Produces a Response with key 30016 whose text appends error directly after 失败 with no
        // separator.
        return new Response(CailLoalFail.getKey(),"本地调用【" + serviceName+ "】【"+ methodName +"】失败" + error);
    }

    public final static Response CailSendFail(String address){
        // Names only the target address, not the service or method; address "nodeA" yields
        // 往地址【nodeA】发送失败!.
        return new Response(CailSendFail.getKey(),"往地址【" + address+ "】发送失败!");
    }
}
