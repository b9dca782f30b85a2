/*
 * Adds one user in two steps: firstExecute persists it through RPCDBManager with AddUserDb, and
 * localexecuteVoid then caches it in AuthManager.userMap under its user key. The error flag is set
 * only by firstExecute and is what stops the second step, so both must run on the same instance in
 * that order.
 */
package com.dranenex.rpc.auth;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.core.SynRemoteAllCall;

class AddUserCall extends SynRemoteAllCall {
    private final User newUser ;
    AddUserCall(User user){
        this.newUser = user ;
    }

    /**启动第一步，在数据库新增用户
     *
     * 如果更新失败，即不再本地更新配置，
     */
    boolean error = false;
    @Override
    protected boolean firstExecute(int sendType, String activateKey, String serviceName, String methodName, Object... params) throws CustomException {
        try {
            RPCDBManager.execute(new AddUserDb(newUser));
        } catch (Exception e) {
            error = true ;
            Print.error("【验证】" +e.getMessage());
            e.printStackTrace();
        }
        // Returns false when persisting threw; the exception is logged and swallowed rather than
        // rethrown.
        return !error;
    }

    /**启动第二步，本地处理
     * 在本地更新用户配置
     */
    @Override
    protected void localexecuteVoid(int sendType, String activateKey, String serviceName, String methodName, Object... params) {
        if(error){ return ; }
        // At auth level None the user cache is left untouched even after a successful insert.
        if(RPCParam.authLevelModel == AuthLevelModel.None){ return ; }
        AuthManager.userMap.put(newUser.getUserKey() , newUser) ;
        Print.warn("【验证】节点:" + RPCParam.getClusterAddr() + "成功添加该用户" + newUser.getId());
    }
}
