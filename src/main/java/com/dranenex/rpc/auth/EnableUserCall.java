/*
 * Enables a user: firstExecute runs EnableUserDb through RPCDBManager, and if that did not throw,
 * localexecuteVoid sets the user's status to the enabled literal and stores it in
 * AuthManager.userMap.
 */
package com.dranenex.rpc.auth;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.core.SynRemoteAllCall;

class EnableUserCall  extends SynRemoteAllCall {
    private final User user ;
    EnableUserCall(User user){
        this.user = user ;
    }

    /**启动第一步，在数据库更新用户配置
     *
     * 如果更新失败，即不再本地更新配置，
     */
    boolean error = false;
    @Override
    protected boolean firstExecute(int sendType, String activateKey, String serviceName, String methodName, Object... params) throws CustomException {
        try {
            RPCDBManager.execute(new EnableUserDb(user));
        } catch (Exception e) {
            error = true ;
            Print.error("【验证】" +e.getMessage());
            e.printStackTrace();
        }
        return !error;
    }

    @Override
    protected void localexecuteVoid(int sendType, String activateKey, String serviceName, String methodName, Object... params) {
        if(error){ return ; }
        if(RPCParam.authLevelModel == AuthLevelModel.None){ return ; }
        user.setStatus("启用");
        // put replaces any cached entry under the same user key, so the passed object becomes the
        // cached one even if the user was not cached before.
        AuthManager.userMap.put(user.getUserKey() , user) ;
        Print.warn("【验证】节点:" + RPCParam.getClusterAddr() + "成功启用该用户" + user.getId());
    }
}
