/*
 * Revokes one operation type (insert, update or select) on chosen table services for a user.
 * firstExecute loads the matching user_table rows, clears the position for that operation in each
 * row's type array, and writes each array back. localexecuteVoid then clears the matching boolean
 * flag on each cached UserTable. The error flag links the two steps, and the cache step runs only
 * under the All or TableService auth modes.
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

class DisableUserTableServicesTypeCall extends SynRemoteAllCall {

  DisableUserTableServicesTypeCall(final User user, final List tableServiceCodes, final AuthOperTypeModel type) {
    this.user = user;
    this.tableServiceCodes = tableServiceCodes;
    this.type = type;
  }

  boolean error = false;

  @Override
  protected boolean firstExecute(int sendType, String activateKey, String serviceName, String methodName, Object... params) throws CustomException {
    try {
      RPCDBManager.execute(new DBexecuteVoid() {

        @Override
        public void execute(EntityManager entityManager) {
            // Results are mapped onto UserTable entities. Codes bind at 1 to n and the user id at
            // n+1.
            Query query = entityManager.createNativeQuery("select * from user_table where service_code in (" + inPlaceholders(tableServiceCodes.size()) + ") and user_id=?", UserTable.class);
            int index = 1;
            for (Object code : tableServiceCodes) {
                query.setParameter(index++, code);
            }
            List<UserTable> userTableList = query
                    .setParameter(index, user.getId())
                    .getResultList();
            // No matching rows means nothing to write. The callback returns normally, so
            // firstExecute still reports success when no table group is set.
            if (userTableList.isEmpty()) {
                return;
            }
            // INSERT clears position 0, UPDATE position 2 and SELECT position 3. Position 1 is not
            // touched here. Any other type value leaves the array unchanged but still writes it
            // back. For example, a row reading 1111 becomes 1110 when SELECT is disabled.
            for (UserTable userTable : userTableList) {
                if (AuthOperTypeModel.INSERT == type) {
                    userTable.type[0] = '0';
                } else if (AuthOperTypeModel.UPDATE == type) {
                    userTable.type[2] = '0';
                } else if (AuthOperTypeModel.SELECT == type) {
                    userTable.type[3] = '0';
                }
                // Each row is written back separately, keyed by its own service code from its id
                // together with the user id.
                entityManager.createNativeQuery("update user_table set type=?" + "where  service_code=? and user_id=?")
                        .setParameter(1, userTable.type)
                        .setParameter(2, userTable.id.serviceCode)
                        .setParameter(3, user.getId())
                        .executeUpdate();
            }

        }
      });
    } catch (Exception e) {
      error = true;
      Print.error("【验证】" + e.getMessage());
      e.printStackTrace();
    }
    // Returns false whenever a table group is configured, even if every row was written. Otherwise
    // it returns true unless the callback threw.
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
      if (serviceMap == null) {
        return;
      }
      // Only codes that already have a cached entry are changed; missing ones are skipped. The
      // flags set here correspond to the array positions cleared in firstExecute.
      for (String tableServiceCode : (List<String>) tableServiceCodes) {
        UserTable temp = serviceMap.get(tableServiceCode);
        if (temp == null) {
          continue;
        }
        if (AuthOperTypeModel.INSERT == type) {
          temp.isInsert = false;
        } else if (AuthOperTypeModel.UPDATE == type) {
          temp.isUpdate = false;
        } else if (AuthOperTypeModel.SELECT == type) {
          temp.isSelect = false;
        }
      }
        // The log names the type and the full requested code list, including codes that had no
        // cached entry.
        Print.warn("【验证】节点:" + RPCParam.getClusterAddr() + "成功为该用户" + user.getId() + " 禁用" + tableServiceCodes + " 类型" + type + "权限");
    }
  }

  private final User user;
  private final List tableServiceCodes;
  private final AuthOperTypeModel type;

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
