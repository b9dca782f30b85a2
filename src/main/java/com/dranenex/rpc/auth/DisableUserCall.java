/*
 * Disables a user cluster-wide. firstExecute sets the user's status to 禁用 and stamps lastLogout
 * with the current time in the database. localexecuteVoid then marks the cached user the same way
 * on each node. It skips this if the database step failed on that instance or authentication is
 * off.
 */
package com.dranenex.rpc.auth;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.core.SynRemoteAllCall;
import com.dranenex.rpc.db.DBexecuteVoid;

import javax.persistence.EntityManager;

class DisableUserCall extends SynRemoteAllCall {

  DisableUserCall(final User user) {
    this.user = user;
  }

  boolean error = false;

  @Override
  protected boolean firstExecute(int sendType, String activateKey, String serviceName, String methodName, Object... params) throws CustomException {
    try {
      RPCDBManager.execute(new DBexecuteVoid() {

        @Override
        public void execute(EntityManager entityManager) {
          // Parameters bind by position: status at 1, the current time at 2, the user id at 3.
          entityManager.createQuery("update User set status=? ,lastLogout=? where id=?")
                  .setParameter(1, "禁用")
                  .setParameter(2, StringUtils.getCurrentTime())
                  .setParameter(3, user.getId())
                  .executeUpdate();

        }
      });
    } catch (Exception e) {
      error = true;
      Print.error("【验证】" + e.getMessage());
      e.printStackTrace();
    }
    // This ignores the table group and returns true whenever the update did not throw.
    return !error;
  }

  @Override
  protected void localexecuteVoid(int sendType, String activateKey, String serviceName, String methodName, Object... params) {
    if (error) {
      return;
    }
    if (RPCParam.authLevelModel == AuthLevelModel.None) {
      return;
    }
    // If the node has no cached entry under this user key, the passed-in user object is marked and
    // cached, so the map gains an entry for it.
    User temp = AuthManager.userMap.get(user.getUserKey());
    if (temp != null) {
      temp.setStatus("禁用");
    } else {
      user.setStatus("禁用");
      AuthManager.userMap.put(user.getUserKey(), user);
    }
    Print.warn("【验证】节点:" + RPCParam.getClusterAddr() + "成功禁用该用户" + user.getId());
  }

  private final User user;


}
