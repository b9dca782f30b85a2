/*
 * Removes a user cluster-wide. firstExecute deletes the user's rows from UserTable, UserMethod and
 * User inside one database callback. On each node that runs it, localexecuteVoid then drops the
 * user from the three AuthManager caches. The error field carries the database outcome from the
 * first step to the local one, so a failed delete leaves that instance's caches untouched.
 */
package com.dranenex.rpc.auth;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.core.SynRemoteAllCall;
import com.dranenex.rpc.db.DBexecuteVoid;

import javax.persistence.EntityManager;

class DeleteUserCall extends SynRemoteAllCall {

  DeleteUserCall(final User user) {
    this.user = user;
  }

  boolean error = false;

  @Override
  protected boolean firstExecute(int sendType, String activateKey, String serviceName, String methodName, Object... params) throws CustomException {
    try {
      // All three deletes bind the same user id. The UserTable and UserMethod rows that refer to
      // the user are removed before the User row itself.
      RPCDBManager.execute(new DBexecuteVoid() {

        @Override
        public void execute(EntityManager entityManager) {
          entityManager.createQuery("delete from UserTable where user_id=?")
                  .setParameter(1, user.getId())
                  .executeUpdate();
          entityManager.createQuery("delete from UserMethod where user_id=?")
                  .setParameter(1, user.getId())
                  .executeUpdate();
          entityManager.createQuery("delete from User where id=?")
                  .setParameter(1, user.getId())
                  .executeUpdate();


        }
      });
    } catch (Exception e) {
      // This flag is read later by localexecuteVoid. Once set, that method returns before changing
      // any cache.
      error = true;
      Print.error("【验证】" + e.getMessage());
      e.printStackTrace();
    }
    // Returns true only when the database callback did not throw. There is no table-group check,
    // unlike the per-service calls.
    return !error;
  }

  @Override
  protected void localexecuteVoid(int sendType, String activateKey, String serviceName, String methodName, Object... params) {
    if (error) {
      return;
    }
    // With authentication off, the caches are left alone even though the database rows are gone.
    if (RPCParam.authLevelModel == AuthLevelModel.None) {
      return;
    }
    // userMap is keyed by the user key, while the method and table-service maps are keyed by the
    // user id, so both accessors are needed.
    AuthManager.userMap.remove(user.getUserKey());
    AuthManager.userMethodMap.remove(user.getId());
    AuthManager.userTableServiceMap.remove(user.getId());
    Print.warn("【验证】节点:" + RPCParam.getClusterAddr() + "成功删除该用户" + user.getId());
  }

  private final User user;


}
