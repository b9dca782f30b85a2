/*
 * Grants a user table-service permissions in the database and mirrors them into AuthManager's
 * in-memory maps, subject to RPCParam.authLevelModel. firstExecute writes the user row when no
 * existing user was given, then writes one grant per UserTable, dropping from the shared list each
 * entry whose write throws. localexecuteVoid caches the user and merges the remaining entries into
 * a per-user map keyed by service code. The error flag, set in firstExecute when no entry
 * survives, makes localexecuteVoid do nothing.
 */
package com.dranenex.rpc.auth;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.call.table.entity.UserTable;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.core.SynRemoteAllCall;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class AddUserTableServicesCall extends SynRemoteAllCall {

	/**
	 * Set by firstExecute when every grant write failed; read by localexecuteVoid to skip the
	 * cache update.
	 */
	boolean error = false;
	private final User user;
	private final List userTableServices;
	private final AuthOperTypeModel type;
	private final User existingUser;

	AddUserTableServicesCall(User user, List userTableServices,
			AuthOperTypeModel type, User existingUser) {
		this.user = user;
		this.userTableServices = userTableServices;
		this.type = type;
		this.existingUser = existingUser;
	}

	@Override
	protected void localexecuteVoid(int sendType, String activateKey,
			String serviceName, String methodName, Object... params) {

		if (RPCParam.authLevelModel == AuthLevelModel.None) {
			return;
		}
		if (error) {
			return;
		}
		Print.warn("【验证】内存设置用户：" + user.getId());

		AuthManager.userMap.put(user.getUserKey(), user);
		if (RPCParam.authLevelModel == AuthLevelModel.All
				|| RPCParam.authLevelModel == AuthLevelModel.TableService) {
			for (UserTable userTableService : (List<UserTable>) userTableServices) {
				Map<String, UserTable> serviceMap = AuthManager.userTableServiceMap
						.get(user.getId());
				if (serviceMap == null) {
					serviceMap = new HashMap<String, UserTable>();
					AuthManager.userTableServiceMap.put(user.getId(),
							serviceMap);
				}
				UserTable userTable = serviceMap
						.get(userTableService.id.serviceCode);
				// A new code stores the passed UserTable object itself; an already cached one is
				// kept and only gains a flag.
				if (userTable == null) {
					userTable = userTableService;
					serviceMap.put(userTableService.id.serviceCode,
							userTable);
				}
				// Flags accumulate on the cached entry: granting UPDATE to a code already cached
				// with isSelect leaves both isSelect and isUpdate true. DETELE sets no flag.
				if (AuthOperTypeModel.INSERT == type) {
					userTable.isInsert = true;
				} else if (AuthOperTypeModel.UPDATE == type) {
					userTable.isUpdate = true;
				} else if (AuthOperTypeModel.SELECT == type) {
					userTable.isSelect = true;
				}
				Print.warn("【验证】节点:" + RPCParam.getClusterAddr()
						+ "成功为该用户" + user.getId() + " 添加并授权"
						+ userTableService.id + "| 类型:" + type);
			}
		}
	}

	@Override
	protected boolean firstExecute(int sendType, String activateKey,
			String serviceName, String methodName, Object... params)
			throws CustomException {
		// A failure writing the user row propagates as CustomException, and no grants are
		// attempted.
		if (existingUser == null)
			RPCDBManager
					.execute(new GrantTableUserDb(user));

		Iterator<UserTable> it = userTableServices.iterator();
		while (it.hasNext()) {
			UserTable userTable = it.next();
			userTable.id.userId = user.getId();
			try {
				RPCDBManager
						.execute(new GrantTableServiceDb(userTable, type));
			} catch (Exception e) {
				// Removing through the iterator keeps the loop valid, so any later
				// localexecuteVoid on this instance sees only granted entries.
				it.remove();
				if (AuthManager.isPrimaryException("UserTablePK", e)) {
					Print.error("【验证】用户id和服务编码重复："
							+ userTable.id.userId + "|"
							+ userTable.id.serviceCode);
				}
				e.printStackTrace();
			}
		}
		if (userTableServices.isEmpty()) {
			error = true;
		}
		// With a table group configured this always returns false. Otherwise, if one of two
		// entries survives it returns true, and if none survive it returns false.
		return RPCParam.getTableGroup() == null ? !error : false;
	}
}
