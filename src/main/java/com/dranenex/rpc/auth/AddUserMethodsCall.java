/*
 * Grants a user a list of UserMethod rows across the cluster. firstExecute first stores the user
 * unless an existing record was passed, then persists each grant, dropping from the list every
 * grant whose insert fails. localexecuteVoid then caches the user and the surviving grants in
 * AuthManager. The list is changed in place, so afterwards the caller's list holds only the grants
 * that were stored.
 */
package com.dranenex.rpc.auth;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.call.table.entity.UserMethod;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.core.SynRemoteAllCall;
import com.dranenex.rpc.utils.RpcUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class AddUserMethodsCall extends SynRemoteAllCall {
    private final User user ;
    private final List methods ;
    private final User existing ;
    AddUserMethodsCall(User user , List methods , User existing){
        this.user = user ;
        this.methods = methods ;
        this.existing = existing ;
    }

    /**启动第一步，在数据库为用户授权
     *
     * 如果更新失败，即不再本地更新配置，
     */
    boolean error = false;
    @Override
    protected boolean firstExecute(int sendType, String activateKey, String serviceName, String methodName, Object... params) throws CustomException {
        // Not wrapped in try, so a failure storing the user leaves firstExecute by exception and
        // no grants are attempted.
        RPCDBManager.execute(new GrantUserDb(existing, user));
        for(Iterator<UserMethod> iterator = methods.iterator() ; iterator.hasNext() ; ){
            UserMethod userMethod = iterator.next();
            // Each grant is stamped with this user's id before insert, so any userId the caller
            // set is overwritten.
            userMethod.id.userId = this.user.getId() ;
            try{
                RPCDBManager.execute(new GrantMethodDb(userMethod));
            } catch (Exception e) {
                // Removing through the iterator keeps the loop valid and keeps the failed grant
                // out of the local cache step; only the primary-key case gets its own message,
                // other failures just print the stack trace.
                iterator.remove();
                //主键约束异常
                if(AuthManager.isPrimaryException("UserMethodPK", e)){
                    Print.error("用户id和服务编码重复：" + userMethod.id.userId + "|" + userMethod.id.service + "|" + userMethod.id.method);
                }
                e.printStackTrace();
            }
        }
        // The call fails only when no grant survived: for example 3 grants with 1 duplicate still
        // succeed with 2 stored and cached.
        if(methods.isEmpty()){
            error = true ;
        }
        return !error;
    }

    /**启动第二步，本地处理
     * 在本地更新权限配置
     */
    @Override
    protected void localexecuteVoid(int sendType, String activateKey, String serviceName, String methodName, Object... params) {
        if(RPCParam.authLevelModel == AuthLevelModel.None){ return ; }
        if(error){ return ; }
        AuthManager.userMap.put(user.getUserKey() , user) ;
        if(RPCParam.authLevelModel == AuthLevelModel.All || RPCParam.authLevelModel == AuthLevelModel.Method){
            Map<String , UserMethod> methodMap = AuthManager.userMethodMap.get(user.getId()) ;
            if(methodMap == null){
                methodMap = new HashMap<String , UserMethod>() ;
                AuthManager.userMethodMap.put(user.getId() , methodMap) ;
            }
            for(UserMethod usermethod : (List<UserMethod>)methods){
                // Keyed by the composed service-method string, the same form the enable, disable
                // and delete calls look up.
                methodMap.put(RpcUtils.composeServiceMethod(usermethod.id.service , usermethod.id.method) , usermethod) ;
                Print.warn("【验证】节点:" + RPCParam.getClusterAddr() + "成功为该用户" + user.getId() + " 新增并授权" + usermethod.id);
            }
        }
    }
}
