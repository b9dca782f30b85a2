/*
 * Enables a user's method grants: firstExecute updates the rows through EnableMethodsDb, and after
 * a successful update localexecuteVoid flips the status on the matching cached UserMethod objects
 * at levels All and Method.
 */
package com.dranenex.rpc.auth;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.call.table.entity.UserMethod;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.core.SynRemoteAllCall;

import java.util.List;
import java.util.Map;

class EnableUserMethodsCall extends SynRemoteAllCall {
    private final User user ;
    private final List methodIds ;
    EnableUserMethodsCall(User user , List methodIds){
        this.user = user ;
        this.methodIds = methodIds ;
    }

    /** 第一步更新数据库；
     * DB更新失败，则不在本地更新数据
     */
    boolean error = false ;
    @Override
    protected boolean firstExecute(int sendType, String activateKey, String serviceName, String methodName, Object... params) throws CustomException{
        try {
            RPCDBManager.execute(new EnableMethodsDb(methodIds , user));
        } catch (Exception e) {
            // Swallowing the exception and returning false keeps the cache in step with a database
            // that was not updated.
            this.error = true ;
            Print.error("【验证】" + e.getMessage());
            e.printStackTrace();
        }
        return !error;
    }

    @Override
    protected void localexecuteVoid(int sendType, String activateKey, String serviceName, String methodName, Object... params) {
        if(error){ return ; }
        if(RPCParam.authLevelModel == AuthLevelModel.None){ return ; }
        if(RPCParam.authLevelModel == AuthLevelModel.All || RPCParam.authLevelModel == AuthLevelModel.Method){
            Map<String , UserMethod> methodMap = AuthManager.userMethodMap.get(user.getId()) ;
            // With no cached map for the user there is nothing to enable locally; unlike
            // AddUserMethodsCall, no map is created here.
            if(methodMap == null){ return ; }
            for(String methodId:(List<String>)methodIds){
                // Lookup uses the composed service-method id, the key AddUserMethodsCall stores
                // under; unknown ids are skipped silently.
                UserMethod temp = methodMap.get(methodId) ;
                if(temp != null) {
                    temp.status = "启用";
                    Print.warn("【验证】节点:" + RPCParam.getClusterAddr() + "成功为该用户" + user.getId() + " 启用" + methodId);
                }
            }
        }
    }
}
