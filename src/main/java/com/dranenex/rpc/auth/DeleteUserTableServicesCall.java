/*
 * Revokes a list of table-service codes from one user. firstExecute deletes the matching
 * user_table rows with one native IN query. localexecuteVoid then removes the same codes from the
 * user's cached service map. If the database step throws, error is set and the local step skips
 * the cache on that instance. The cache is only touched under the All or TableService auth modes.
 */
package com.dranenex.rpc.auth;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.call.table.entity.UserTable;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.core.SynRemoteAllCall;
import com.dranenex.rpc.db.DBexecuteVoid;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

class DeleteUserTableServicesCall extends SynRemoteAllCall {

  DeleteUserTableServicesCall(final User user, final List tableServiceCodes) {
    this.user = user;
    this.tableServiceCodes = tableServiceCodes;
  }

  boolean error = false;

  @Override
  protected boolean firstExecute(int sendType, String activateKey, String serviceName, String methodName, Object... params) throws CustomException {
    try {
      RPCDBManager.execute(new DBexecuteVoid() {

        @Override
        public void execute(EntityManager entityManager) {
            // Codes bind to positions 1 to n and the user id to n+1. With codes [a, b], the IN
            // list is ?,? bound to a and b, and the user id goes to position 3.
            Query query = entityManager.createNativeQuery("delete from user_table where service_code in (" + inPlaceholders(tableServiceCodes.size()) + ") and user_id=?");
            int index = 1;
            for (Object code : tableServiceCodes) {
                query.setParameter(index++, code);
            }
            query.setParameter(index, user.getId())
                    .executeUpdate();

        }
      });
    } catch (Exception e) {
      error = true;
      Print.error("【验证】" + e.getMessage());
      e.printStackTrace();
    }
    // Returns false whenever a table group is configured, even after a successful delete.
    // Otherwise it returns true only if the callback did not throw.
    return RPCParam.getTableGroup() != null?false:!error;
  }

  @Override
  protected void localexecuteVoid(int sendType, String activateKey, String serviceName, String methodName, Object... params) {
    if (error) {
      return;
    }
    if (RPCParam.authLevelModel == AuthLevelModel.None) {
      return;
    }
    if (RPCParam.authLevelModel == AuthLevelModel.All || RPCParam.authLevelModel == AuthLevelModel.TableService) {
      Map<String, UserTable> serviceMap = AuthManager.userTableServiceMap.get(user.getId());
      // A user with no cached service map has nothing to remove locally.
      if (serviceMap == null) {
        return;
      }
      // Removing keys through keySet drops the cached UserTable entries with them. Codes not
      // present in the map are simply ignored.
      serviceMap.keySet().removeAll(tableServiceCodes);
        Print.warn("【验证】节点:" + RPCParam.getClusterAddr() + "成功为该用户" + user.getId() + " 删除" + tableServiceCodes);
    }
  }

  private final User user;
  private final List tableServiceCodes;

  /**
   * Builds count comma-separated placeholders. For example, 3 gives ?,?,? and 0 gives an empty
   * string.
   */
  private static String inPlaceholders(int count) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < count; i++) {
      if (i > 0) {
        sb.append(',');
      }
      sb.append('?');
    }
    return sb.toString();
  }


}
