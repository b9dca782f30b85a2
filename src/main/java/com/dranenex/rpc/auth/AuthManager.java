/*
 * Keeps an in-memory copy of users and their per-method and per-table-service grants, and decides
 * whether a caller may invoke a given service method or table service. init fills three static
 * maps from the database, keyed by user key or by user id. The validate methods read only these
 * maps, the clock and the limit manager, so grants changed in the database take effect only after
 * init runs again. The management methods check their arguments, resolve the target user through
 * personId2userId, and pass the change to a dedicated call object. That object's execute receives
 * the RPC name "authManager1", the method name and the arguments to forward.
 */
package com.dranenex.rpc.auth;

import com.dranenex.json.utils.JsonUtil;
import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.rpc.utils.RpcEncryptionUtils;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.annotation.RpcClass;
import com.dranenex.reflect.annotation.RpcMethod;
import com.dranenex.reflect.annotation.RpcParam;
import com.dranenex.rpc.base.utils.TableTypeUtils;
import com.dranenex.rpc.call.table.DataService;
import com.dranenex.rpc.call.table.cache.TableMetaCacheModel;
import com.dranenex.rpc.call.table.entity.TableMeta;
import com.dranenex.rpc.call.table.entity.UserMethod;
import com.dranenex.rpc.call.table.entity.UserTable;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.core.SystemCodeManager;
import com.dranenex.rpc.core.SystemData;
import com.dranenex.rpc.limit.LocalLimitCallManager;
import com.dranenex.rpc.monitor.MonitorManager;
import com.dranenex.rpc.utils.RpcUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 授权管理服务：后台RPC服务
 */
@RpcClass(value = "authManager1", serviceType = 1, desc = "授权认证管理")
public class AuthManager {

	// 用户map 用户主键与用户对象
	public static Map<String, User> userMap = new HashMap<String, User>();
	// 用户方法map 用户主键与用户方法对象
	public static Map<String, Map<String, UserMethod>> userMethodMap = new HashMap<>();
	// 用户表服务map 用户主键与用户表服务对象
	public static Map<String, Map<String, UserTable>> userTableServiceMap = new HashMap<>();

	/**
	 * Rebuilds the caches from scratch, clearing all three maps first so that removed users or
	 * grants do not survive a reload. Under AuthLevelModel.None it returns at once and leaves
	 * whatever the maps already held. Method grants load only for All or Method, and table grants
	 * only for All or TableService.
	 */
	@RpcMethod(load = false)
	public static void init() {
		if (RPCParam.authLevelModel == AuthLevelModel.None)
			return; // 没有授权
		userMap.clear();
		userMethodMap.clear();
		userTableServiceMap.clear();

		// 全查询用户
		List<User> userList = RPCDBManager.get()
				.createQuery("from " + User.class.getName()).getResultList();
		// With no users it returns before loading any grants, so the method and table maps also
		// stay empty after the clear above.
		if (userList.isEmpty()) {
			return;
		}
		for (User user : userList) {
			// Users are keyed by their stored userKey, while the validate methods look up the
			// encoded caller key, so a caller matches only when RpcEncryptionUtils.enc of the key
			// it sends equals this stored value.
			userMap.put(user.getUserKey(), user);
		}
		// 加载方法
		if (RPCParam.authLevelModel == AuthLevelModel.All || RPCParam.authLevelModel == AuthLevelModel.Method) {
			List<UserMethod> methodList = RPCDBManager.get().createNativeQuery("select * from user_method ", UserMethod.class)
					.getResultList();
			for (UserMethod userMethod : methodList) {
				// Grants are grouped by user id, and the inner map is created the first time an id
				// is seen. Inside it the key is composeServiceMethod(service, method), so a later
				// row with the same pair replaces an earlier one.
				Map<String, UserMethod> map = userMethodMap.get(userMethod.id.userId);
				if (map == null) {
					map = new HashMap<String, UserMethod>();
					userMethodMap.put(userMethod.id.userId, map);
				}
				map.put(RpcUtils.composeServiceMethod(userMethod.id.service, userMethod.id.method), userMethod);
			}
		}
		// 加载用户表服务信息
		if (RPCParam.authLevelModel == AuthLevelModel.All || RPCParam.authLevelModel == AuthLevelModel.TableService) {
			String where = "";
			// When a table group is configured, only grants whose service_code belongs to a
			// t_table_meta row of that group are read; otherwise every row of user_table is
			// loaded.
			if (!StringUtils.isNull(RPCParam.getTableGroup())) {
				where = " where service_code in (select code from t_table_meta where table_group='" + RPCParam.getTableGroup() + "')";
			}
			List<UserTable> tableList = RPCDBManager.get()
					.createNativeQuery("select * from user_table " + where, UserTable.class)
					.getResultList();
			for (UserTable tableService : tableList) {
				Map<String, UserTable> map = userTableServiceMap.get(tableService.id.userId);
				if (map == null) {
					map = new HashMap<String, UserTable>();
					userTableServiceMap.put(tableService.id.userId, map);
				}
				// Each row goes through TableTypeUtils.initType before it is stored, so
				// validateUserTable always sees rows in that processed form; a duplicate service
				// code for one user keeps the last row.
				TableTypeUtils.initType(tableService);
				map.put(tableService.id.serviceCode, tableService);
			}
		}
	}

	/**
	 * 验证该用户是否有授权该表方法
	 * 
	 * @param userKey  开发者、用户账号
	 * @param service  CAIL的服务（类名）
	 * @param method   CAIL的服务方法（方法名）
	 * @return 验证结果，null表示无需验证
	 * @throws CustomException
	 */
	@RpcMethod(desc = "验证该用户是否有授权该表方法", load = false)
	public static AuthValidateResult validateUserMethod(@RpcParam(desc = "开发者账号") String userKey,
			@RpcParam(desc = "服务名称") String service,
			String method) throws CustomException {
		// Both names are checked before the auth level, so blank input fails even when
		// authorization is switched off.
		if (StringUtils.isNull(service)) {
			throw SystemCodeManager.CailServerNameNull;
		}
		if (StringUtils.isNull(method)) {
			throw SystemCodeManager.CailMethodNameNull;
		}
		// A null result means no check applies. It is returned when authorization is off, for
		// services that need no user key, and for users whose auth equals SystemData.AuthPass.
		if (RPCParam.authLevelModel == AuthLevelModel.None)
			return null; // 没有授权
		if (SystemData.isNoUserKeyService(service)) {
			return null;
		}

		// 获取用户
		User user = userMap.get(RpcEncryptionUtils.enc(userKey));
		if (user == null) {
			throw SystemCodeManager.AuthNoUser;
		}
		if (user.getStatus().equals("禁用")) {
			throw SystemCodeManager.AuthUserDisable;
		}
		// 管理员权限返回
		if (user.getAuth() == SystemData.AuthPass) {
			return null;
		}

		// At User level only the user's existence and enabled status matter, and the result
		// carries the user without any method grant.
		if (RPCParam.authLevelModel == AuthLevelModel.User) {
			return new AuthValidateResult(user);
		}

		// 没有CAIL配置
		String userId = user.getId();
		// A user with no method grants at all can still pass if MonitorManager exempts the whole
		// service or this service and method; otherwise the call fails with AuthNoHasMethod.
		Map<String, UserMethod> methodMap = userMethodMap.get(userId);
		if (methodMap == null) {
			if (MonitorManager.isNoAuth(service)) { // 不需要验证方法
				return null;
			}
			if (MonitorManager.isNoAuthMehod(service, method)) // 方法级别不需要验证
				return null;
			throw SystemCodeManager.AuthNoHasMethod;
		}
		// Lookup order is the exact grant first, then a service-wide grant stored with an empty
		// method name. For service S and method m it tries composeServiceMethod(S, m) and then
		// composeServiceMethod(S, ""), so one service-level row covers every method of S.
		UserMethod userMethod = methodMap.get(RpcUtils.composeServiceMethod(service, method));
		if (userMethod == null) { // 验证服务名级别授权
			userMethod = methodMap.get(RpcUtils.composeServiceMethod(service, ""));
		}
		// The same two MonitorManager exemptions apply when the user has grants but none for this
		// service, so an exempt method is never blocked by a missing row.
		if (userMethod == null) {
			if (MonitorManager.isNoAuth(service)) { // 不需要验证方法
				return null;
			}
			if (MonitorManager.isNoAuthMehod(service, method)) // 方法级别不需要验证
				return null;
			throw SystemCodeManager.AuthNoHasMethod;
		}
		// The constant is the receiver of equals, so a null status counts as enabled.
		if ("禁用".equals(userMethod.status)) {
			throw SystemCodeManager.AuthMethodDisable;
		}
		// 授权时间验证
		String time = StringUtils.getCurrentTime();
		if (!StringUtils.isNull(userMethod.startDate)) {
			if (time.compareTo(userMethod.startDate) < 0) { // time在startDate之前
				throw SystemCodeManager.AuthTableNoStart;
			}
		}
		if (!StringUtils.isNull(userMethod.endDate)) {
			if (time.compareTo(userMethod.endDate) > 0) { // time在endDate之后
				throw SystemCodeManager.AuthTableOverDue;
			}
		}
		// 统计限制条件 及率限制
		LocalLimitCallManager.validateUserMethod(user, userMethod);
		// The result carries the user and the grant that matched, whether that grant was the exact
		// method row or the service-wide one.
		return new AuthValidateResult(user, userMethod);
	}

	/**
	 * 验证该用户是否有授权该表表授权
	 * 
	 * @param userKey 开发者、用户账号
	 * @param serviceCode    表服务编码
	 * @param methodName     表上的数据方法名称
	 * @return 验证结果，null表示无需验证
	 * @throws CustomException
	 */
	@RpcMethod(desc = "验证该用户是否有授权该表服务", load = false)
	public static AuthValidateResult validateUserTable(String userKey, String serviceCode,
			String methodName) throws CustomException {
		// Unlike validateUserMethod, this path has no no-user-key exemption and no MonitorManager
		// fallback, so a missing grant always ends in AuthNoHasTable.
		if (StringUtils.isNull(serviceCode)) {
			throw SystemCodeManager.AuthTableNull;
		}
		if (RPCParam.authLevelModel == AuthLevelModel.None)
			return null; // 没有授权
		// 获取用户
		User user = userMap.get(RpcEncryptionUtils.enc(userKey));
		if (user == null) {
			throw SystemCodeManager.AuthNoUser;
		}
		if (user.getStatus().equals("禁用")) {
			throw SystemCodeManager.AuthUserDisable;
		}

		// 管理员权限返回
		if (user.getAuth() == SystemData.AuthPass) {
			return null;
		}

		if (RPCParam.authLevelModel == AuthLevelModel.User) {
			return new AuthValidateResult(user);
		}

		// 没有CAIL配置
		String userId = user.getId();
		// Table grants are keyed by the user's id, not by the key the caller sent.
		Map<String, UserTable> tableServiceMap = userTableServiceMap.get(userId);
		if (tableServiceMap == null) {
			throw SystemCodeManager.AuthNoHasTable;
		}
		UserTable tableService = tableServiceMap.get(serviceCode);
		
		// On every call that reaches this point, the user's whole table-grant map and the
		// requested code are written to standard error.
		System.err.println(JsonUtil.objecte2JsonString(tableServiceMap)+"|"+serviceCode);
		if (tableService == null) {
			throw SystemCodeManager.AuthNoHasTable;
		}
		// A null status counts as enabled here too, because the constant is the receiver of
		// equals.
		if ("禁用".equals(tableService.status)) {
			throw SystemCodeManager.AuthTableDisable;
		}
		// 授权时间验证
		String time = StringUtils.getCurrentTime();

		// The same string-compared, open-ended date window applies as for method grants, and it
		// throws the same two error codes.
		if (!StringUtils.isNull(tableService.startDate)) {
			if (time.compareTo(tableService.startDate) < 0) { // time在startDate之前
				throw SystemCodeManager.AuthTableNoStart;
			}
		}
		if (!StringUtils.isNull(tableService.endDate)) {
			if (time.compareTo(tableService.endDate) > 0) { // time在endDate之后
				throw SystemCodeManager.AuthTableOverDue;
			}
		}
		System.err.println("==="+methodName+"===" + JsonUtil.objecte2JsonString(tableService));
		// Operation flags are checked only for insertData, getData and updateData. Any other
		// method name skips these checks and is limited only by status and dates. A cleared flag
		// reuses the AuthTableDisable code.
		if (DataService.insertData.equals(methodName)) {
			if (!tableService.isInsert)
				throw SystemCodeManager.AuthTableDisable;
		}
		if (DataService.getData.equals(methodName)) {
			if (!tableService.isSelect)
				throw SystemCodeManager.AuthTableDisable;
		}
		if (DataService.updateData.equals(methodName)) {
			if (!tableService.isUpdate)
				throw SystemCodeManager.AuthTableDisable;
		}

		// 统计限制及检验限制条件
		LocalLimitCallManager.validateUserTable(user, tableService);
		return new AuthValidateResult(user, tableService);
	}

	/**
	 * 通过PersonId获取授权服务用户 条件判断
	 * 
	 * @param sendType 发送类型，并不一定是客户端向服务端发送
	 * @param personId 用户Id
	 * @return 用户，不存在时为null
	 * @throws CustomException
	 */
	public static User personId2userId(int sendType, String personId) throws CustomException {
		// A positive sendType first treats personId as a user key in the cached map, then falls
		// back to a database query on userKey. Zero or negative sendType skips the cache and
		// queries by personId. In both cases the first row wins when several match, and an empty
		// result gives null.
		if (sendType > 0) { // 服务端接受的方法
			User user = userMap.get(personId);
			if (user == null) {
				List<User> users = RPCDBManager.get().createQuery("from User where userKey=?")
						.setParameter(1, personId)
						.getResultList();
				if (users.size() <= 0)
					return null;
				else
					user = users.get(0);
			}
			return user;
		} else { // 客户端接受的方法
			List<User> users = RPCDBManager.get().createQuery("from User where personId=?").setParameter(1, personId)
					.getResultList();
			if (users.size() <= 0)
				return null;
			return users.get(0);
		}
	}

	/**
	 * It uses the same lookup, but a missing user is logged with the given message and turned into
	 * AuthOperUserNull, so callers can use the result without a null check.
	 */
	public static User personId2userId(int sendType, String personId, String message) throws CustomException {
		User user = personId2userId(sendType, personId);
		if (user == null) {
			Print.error("【验证】" + message + "操作的用户不存在");
			throw SystemCodeManager.AuthOperUserNull;
		}
		return user;
	}

	/**
	 * 用户移除授权
	 * 
	 * @param sendType     发送类型
	 * @param address      发送的服务，可以为null
	 * @param activateKey  激活序列号
	 * @param personId 移除授权的用户Id
	 * @return true单向调用
	 * @throws CustomException
	 */
	@RpcMethod(desc = "删除用户", load = true)
	public static boolean deleteUser(int sendType, String address, String activateKey,
			String personId) throws CustomException {
		// Only personId is validated here, since address may be null. The forwarded argument is
		// the resolved user's key rather than personId.
		if (StringUtils.isNull(personId)) {
			throw SystemCodeManager.AuthDeletePersonIdNull;
		}

		User user = personId2userId(sendType, personId, "删除用户");

		// The call object gets the resolved user, and execute gets the RPC class name and this
		// method's name followed by the arguments to send on.
		new DeleteUserCall(user).execute(sendType, address, activateKey, "authManager1", "deleteUser", user.getUserKey());
		return true;
	}

	/**
	 * 禁用用户
	 * 
	 * @param sendType     发送类型
	 * @param address      发送的服务，可以为null
	 * @param activateKey  激活序列号
	 * @param personId         需要禁用的用户Id
	 * @return true单向调用
	 * @throws CustomException
	 */
	@RpcMethod(desc = "禁用用户", load = true)
	public static boolean disableUser(int sendType, String address, String activateKey,
			String personId) throws CustomException {
		if (StringUtils.isNull(personId)) {
			throw SystemCodeManager.AuthDisablePersonIdNull;
		}
		// This follows the same steps as deleteUser, so an unknown person fails with
		// AuthOperUserNull before any call object is built.
		User user = personId2userId(sendType, personId, "禁用用户");

		new DisableUserCall(user).execute(sendType, address, activateKey, "authManager1", "disableUser", user.getUserKey());
		return true;
	}

	/**
	 * 启用用户
	 * 
	 * @param sendType     发送类型
	 * @param address      发送的服务，可以为null
	 * @param activateKey  激活序列号
	 * @param personId 需要启用的用户Id
	 * @return true单向调用
	 * @throws CustomException
	 */
	@RpcMethod(desc = "启用用户", load = true)
	public static boolean enableUser(int sendType, String address, String activateKey, String personId)
			throws CustomException {
		if (StringUtils.isNull(personId)) {
			throw SystemCodeManager.AuthEnablePersonIdNull;
		}
		User user = personId2userId(sendType, personId, "启用用户");

		new EnableUserCall(user).execute(sendType, address, activateKey, "authManager1", "enableUser", user.getUserKey());
		return true;
	}

	@RpcMethod(desc = "添加用户", load = true)
	public static boolean addUser(int sendType, String address, String activateKey, String personId, String userName,
			String password, String name) throws CustomException {

		// Existence is checked only in the cache, using the value passed as personId as the map
		// key, and there is no database lookup here. A new user starts with status 启用.
		User user = userMap.get(personId);
		if (user != null) {
			throw new CustomException("", "添加的用户已经存在了");
		}
		user = new User(personId, userName, password, name, "启用");// 默认
		new AddUserCall(user)
				.execute(sendType, address, activateKey, "authManager1", "addUser", personId, userName, password, name);
		return true;
	}

	/**
	 * 添加用户方法授权
	 * 
	 * @param sendType  发送类型
	 * @param address   发送的服务，可以为null
	 * @param activateKey 激活序列号
	 * @param personId  用户id
	 * @param methods   授权方法内容信息
	 * @return true单向调用
	 * @throws CustomException
	 */
	@RpcMethod(desc = "添加用户方法", load = true)
	public static boolean addUserMethods(int sendType, String address, String activateKey, String personId,
			List<UserMethod> methods) throws CustomException {
		if (StringUtils.isNull(personId)) {
			throw SystemCodeManager.AuthAddPersonIdNull;
		}
		if (methods == null || methods.size() == 0) {
			throw SystemCodeManager.AuthAddMethodNull;
		}

		// This uses the nullable lookup, so an unknown person is not an error here. A placeholder
		// User is built with the current millisecond time as its three text fields, and the call
		// object receives both the user to use and u, which is null exactly when no user was
		// found.
		User u = personId2userId(sendType, personId);

		String time = System.currentTimeMillis() + "";
		User user = u != null ? u : new User(personId, time, time, time, "启用");
		new AddUserMethodsCall(user, methods, u)
				.execute(sendType, address, activateKey, "authManager1", "addUserMethods", user.getUserKey(), methods);
		// methods was rejected above if empty, so this evaluates to true.
		return !methods.isEmpty();
	}

	/**
	 * 禁用用户方法
	 * 
	 * @param sendType  发送类型
	 * @param address   发送的服务，可以为null
	 * @param activateKey 激活序列号
	 * @param personId      用户id
	 * @param methodIds 方法授权Id的集合
	 * @return true单向调用
	 * @throws CustomException
	 */
	@RpcMethod(desc = "禁用用户方法", load = true)
	public static boolean disableUserMethods(int sendType, String address, String activateKey, String personId,
			List<String> methodIds) throws CustomException {
		if (StringUtils.isNull(personId)) {
			throw SystemCodeManager.AuthDisablePersonIdNull;
		}
		if (methodIds == null || methodIds.size() == 0) {
			throw SystemCodeManager.AuthDisableMethodNull;
		}
		// The user must already exist, unlike in addUserMethods, so disabling grants of an unknown
		// person fails with AuthOperUserNull.
		User user = personId2userId(sendType, personId, "禁用用户指定方法列表");

		new DisableUserMethodsCall(user, methodIds)
				.execute(sendType, address, activateKey, "authManager1", "disableUserMethods", user.getUserKey(), methodIds);
		return true;
	}

	/**
	 * 启用用户方法
	 * 
	 * @param sendType  发送类型
	 * @param address   发送的服务，可以为null
	 * @param activateKey 激活序列号
	 * @param personId      用户id
	 * @param methodIds 方法授权Id的集合
	 * @return true单向调用
	 * @throws CustomException
	 */
	@RpcMethod(desc = "启用用户方法", load = true)
	public static boolean enableUserMethods(int sendType, String address, String activateKey, String personId,
			List<String> methodIds) throws CustomException {
		if (StringUtils.isNull(personId)) {
			throw SystemCodeManager.AuthEnablePersonIdNull;
		}
		if (methodIds == null || methodIds.size() == 0) {
			throw SystemCodeManager.AuthEnableMethodNull;
		}
		User user = personId2userId(sendType, personId, "启用用户方法");

		// The list of grant ids is forwarded unchanged after the resolved user's key.
		new EnableUserMethodsCall(user, methodIds)
				.execute(sendType, address, activateKey, "authManager1", "enableUserMethods", user.getUserKey(), methodIds);
		return true;
	}

	/**
	 * 删除用户方法
	 * 
	 * @param sendType  发送类型
	 * @param address   发送的服务，可以为null
	 * @param activateKey 激活序列号
	 * @param personId      用户id
	 * @param methodIds 方法授权Id的集合
	 * @return true单向调用
	 * @throws CustomException
	 */
	@RpcMethod(desc = "删除用户方法", load = true)
	public static boolean deleteUserMethods(int sendType, String address, String activateKey, String personId,
			List<String> methodIds) throws CustomException {
		if (StringUtils.isNull(personId)) {
			throw SystemCodeManager.AuthDeletePersonIdNull;
		}
		if (methodIds == null || methodIds.size() == 0) {
			throw SystemCodeManager.AuthDeleteMethodNull;
		}
		User user = personId2userId(sendType, personId, "删除用户方法");
		// The user must exist here, and the ids go to the call object exactly as given.
		new DeleteUserMethodsCall(user, methodIds)
				.execute(sendType, address, activateKey, "authManager1", "deleteUserMethods", user.getUserKey(), methodIds);
		return true;
	}

	/**
	 * 用户添加表服务
	 * 
	 * @param sendType     发送类型
	 * @param address      发送的服务，可以为null
	 * @param activateKey    激活序列号
	 * @param personId         用户id
	 * @param userTableServices 用户表服务列表信息
	 * @param type              设置数据操作权限类型
	 * @return true单向调用
	 * @throws CustomException
	 */
	public static boolean addUserTableServices(int sendType, String address, String activateKey, String personId,
			List<UserTable> userTableServices, AuthOperTypeModel type) throws CustomException {
		if (StringUtils.isNull(personId)) {
			throw SystemCodeManager.AuthAddPersonIdNull;
		}
		if (userTableServices == null || userTableServices.size() == 0) {
			throw SystemCodeManager.AuthAddTableNull;
		}

		// The table-group check runs before the user lookup, so a mismatched service code fails
		// even for a person who is not yet a user.
		validateTableGroup(userTableServices);

		String time = System.currentTimeMillis() + "";

		User u = personId2userId(sendType, personId);

		// As in addUserMethods, an unknown person gets a placeholder user stamped with the current
		// millisecond time, and u, which may be null, is passed alongside it.
		User user = u != null ? u : new User(personId, time, time, time, "启用");
		new AddUserTableServicesCall(user, userTableServices, type, u)
				.execute(sendType, address, activateKey, "authManager1", "addUserTableServices", user.getUserKey(),
				userTableServices, type);
		// userTableServices is non-empty at this point, so this evaluates to true.
		return !userTableServices.isEmpty();
	}

	/**
	 * 验证表服务是否和表分组一致
	 * @param userTableServices
	 * @throws CustomException
	 */
	private static void validateTableGroup(List<UserTable> userTableServices) throws CustomException {
		// With no table group configured every entry passes. Otherwise each service code needs
		// cached TableMeta whose group equals the configured one. A code with no meta is rejected
		// just like one from another group, and the first failing code aborts with a message
		// naming it.
		String tableGroup = RPCParam.getTableGroup();
		if (tableGroup != null) { // 验证表服务与表分组一致
			for(UserTable ut:userTableServices) {
				 TableMeta meta = TableMetaCacheModel.getTableMeta(ut.id.serviceCode);
				 if(meta!=null)
					 if(tableGroup.equals(meta.getTableGroup()))
						continue;
				 throw new CustomException("", "设置的用户表服务"+ut.id.serviceCode+"和表分组"+tableGroup+"不匹配！");
			}
		}
	}

	/**
	 * 验证表服务是否和表分组一致
	 * @param tableServiceCodes
	 * @throws CustomException
	 */
	private static void validateTableGroupByCodes(List<String> tableServiceCodes) throws CustomException {
		// This applies the same rule as validateTableGroup to bare service codes.
		String tableGroup = RPCParam.getTableGroup();
		if (tableGroup != null) { // 验证表服务与表分组一致
			for(String serviceCode:tableServiceCodes) {
				 TableMeta meta = TableMetaCacheModel.getTableMeta(serviceCode);
				 if(meta!=null)
					 if(tableGroup.equals(meta.getTableGroup()))
						continue;
				 throw new CustomException("", "设置的用户表服务"+serviceCode+"和表分组"+tableGroup+"不匹配！");
			}
		}
	}
	
	/**
	 * A duplicate-key failure is recognised in two ways. Either the top-level message names
	 * NonUniqueObjectException together with japPK, or some exception in the cause chain has a
	 * message containing "Duplicate " and "'PRIMARY'". The loop walks getCause until null and
	 * skips levels whose message is null.
	 */
	static boolean isPrimaryException(String japPK, Throwable e) {
		String message = e.getMessage();
		if (message != null && message.contains("NonUniqueObjectException") && message.contains(japPK))
			return true;
		while (e != null) {
			message = e.getMessage();
			if (message != null && message.contains("Duplicate ") && message.contains("'PRIMARY'")) {
				return true;
			}
			e = e.getCause();
		}
		return false;
	}

	/**
	 * 删除用户的表服务
	 * 
	 * @param sendType          发送类型
	 * @param address           发送的服务，可以为null
	 * @param activateKey         激活序列号
	 * @param personId              用户id
	 * @param tableServiceCodes 表服务编码
	 * @return true单向调用
	 * @throws CustomException
	 */
	@RpcMethod(desc = "删除表服务", load = true)
	public static boolean deleteUserTableServices(int sendType, String address, String activateKey, String personId,
			List<String> tableServiceCodes) throws CustomException {
		if (StringUtils.isNull(personId)) {
			throw SystemCodeManager.AuthDeletePersonIdNull;
		}
		if (tableServiceCodes == null || tableServiceCodes.size() == 0) {
			throw SystemCodeManager.AuthDeleteTableNull;
		}
		
		// Group validation runs before the user lookup, so a code outside the configured group
		// fails first.
		validateTableGroupByCodes(tableServiceCodes);
		
		User user = personId2userId(sendType, personId, " 删除用户表服务");
		new DeleteUserTableServicesCall(user, tableServiceCodes)
				.execute(sendType, address, activateKey, "authManager1", "deleteUserTableServices", user.getUserKey(),
				tableServiceCodes);
		return true;
	}

	/**
	 * 启用用户表服务的类型权限
	 * 
	 * @param sendType          发送类型
	 * @param address           发送的服务，可以为null
	 * @param activateKey         激活序列号
	 * @param personId              用户id
	 * @param tableServiceCodes 表服务编码集合
	 * @param type              表服务操作类型
	 * @return true单向调用
	 * @throws CustomException
	 */
	@RpcMethod(desc = "启用表服务类型", load = true)
	public static boolean enableUserTableServicesType(int sendType, String address, String activateKey, String personId,
			List<String> tableServiceCodes, AuthOperTypeModel type) throws CustomException {
		if (StringUtils.isNull(personId)) {
			throw SystemCodeManager.AuthDisablePersonIdNull;
		}
		if (tableServiceCodes == null || tableServiceCodes.size() == 0) {
			throw SystemCodeManager.AuthDisableTableNull;
		}
		
		// Codes are checked against the table group before the user is resolved, in the same order
		// as the other table-service methods.
		validateTableGroupByCodes(tableServiceCodes);
		
		User user = personId2userId(sendType, personId, " 启用用户某个表服务");

		// The operation type is forwarded alongside the codes, so the call object knows which kind
		// of data operation to switch on.
		new EnableUserTableServicesTypeCall(user, tableServiceCodes, type)
				.execute(sendType, address, activateKey, "authManager1", "enableUserTableServicesType", user.getUserKey(),
				tableServiceCodes, type);
		return true;
	}

	/**
	 * 禁用用户表服务的类型权限
	 * 
	 * @param sendType          发送类型
	 * @param address           发送的服务，可以为null
	 * @param activateKey         激活序列号
	 * @param personId              用户id
	 * @param tableServiceCodes 表服务编码集合
	 * @param type              表服务操作类型
	 * @return true单向调用
	 * @throws CustomException
	 */
	@RpcMethod(desc = "禁用表服务类型", load = true)
	public static boolean disableUserTableServicesType(int sendType, String address, String activateKey,
			String personId, List<String> tableServiceCodes, AuthOperTypeModel type) throws CustomException {
		if (StringUtils.isNull(personId)) {
			throw SystemCodeManager.AuthDisablePersonIdNull;
		}
		if (tableServiceCodes == null || tableServiceCodes.size() == 0) {
			throw SystemCodeManager.AuthDisableTableNull;
		}
		
		validateTableGroupByCodes(tableServiceCodes);
		
		User user = personId2userId(sendType, personId, " 禁用用户某个表服务");
		// The operation type is forwarded in the same way, so the call object knows which kind of
		// data operation to switch off.
		new DisableUserTableServicesTypeCall(user, tableServiceCodes, type)
				.execute(sendType, address, activateKey, "authManager1", "disableUserTableServicesType", user.getUserKey(),
				tableServiceCodes, type);
		return true;
	}

	/**
	 * 禁用用户表服务(修改用户表服务状态)
	 * 
	 * @param sendType          发送类型
	 * @param address           发送的服务，可以为null
	 * @param activateKey         激活序列号
	 * @param personId              用户id
	 * @param tableServiceCodes 表服务编码集合
	 * @return true单向调用
	 * @throws CustomException
	 */
	@RpcMethod(desc = "禁用表服务", load = true)
	public static boolean disableUserTableServices(int sendType, String address, String activateKey, String personId,
			List<String> tableServiceCodes) throws CustomException {
		if (StringUtils.isNull(personId)) {
			throw SystemCodeManager.AuthDisablePersonIdNull;
		}
		if (tableServiceCodes == null || tableServiceCodes.size() == 0) {
			throw SystemCodeManager.AuthDisableTableNull;
		}
		// This method changes the grant's status, not its operation type, so no AuthOperTypeModel
		// is passed.
		validateTableGroupByCodes(tableServiceCodes);
		User user = personId2userId(sendType, personId, " 禁用用户某个表服务");
		new DisableUserTableServicesCall(user, tableServiceCodes)
				.execute(sendType, address, activateKey, "authManager1", "disableUserTableServices", user.getUserKey(),
				tableServiceCodes);
		return true;
	}

	/**
	 * 启用用户表服务(修改用户表服务状态)
	 * 
	 * @param sendType          发送类型
	 * @param address           发送的服务，可以为null
	 * @param activateKey         激活序列号
	 * @param personId              用户id
	 * @param tableServiceCodes 表服务编码集合
	 * @return true单向调用
	 * @throws CustomException
	 */
	@RpcMethod(desc = "启用表服务", load = true)
	public static boolean enableUserTableServices(int sendType, String address, String activateKey, String personId,
			List<String> tableServiceCodes) throws CustomException {
		if (StringUtils.isNull(personId)) {
			throw SystemCodeManager.AuthEnablePersonIdNull;
		}
		if (tableServiceCodes == null || tableServiceCodes.size() == 0) {
			throw SystemCodeManager.AuthEnableTableNull;
		}
		// The service codes pass the same group check as in disableUserTableServices.
		validateTableGroupByCodes(tableServiceCodes);
		User user = personId2userId(sendType, personId, " 启用用户某个表服务");

		new EnableUserTableServicesCall(user, tableServiceCodes)
				.execute(sendType, address, activateKey, "authManager1", "enableUserTableServices", user.getUserKey(),
				tableServiceCodes);
		return true;
	}

	// ====================================================================================
	// ================================访问权限信息================================
	// ====================================================================================
	@RpcMethod(load = false)
	public static User getUser(String userKey) throws CustomException {
		// Unlike getUserTable and getUserMethodMap, this encodes the key and throws AuthNoUser
		// instead of returning null.
		User user = userMap.get(RpcEncryptionUtils.enc(userKey));
		if (user == null)
			throw SystemCodeManager.AuthNoUser;
		return user;
	}

	@RpcMethod(load = false)
	public static UserTable getUserTable(String userId, String serviceCode) {
		Map<String, UserTable> tableMap = userTableServiceMap.get(userId);
		if (tableMap == null)
			return null;
		return tableMap.get(serviceCode);
	}

	@RpcMethod(load = false)
	public static Map<String, UserMethod> getUserMethodMap(String userId) {
		// It returns the cached inner map itself, keyed by composeServiceMethod, or null when the
		// user has no method grants.
		return userMethodMap.get(userId);
	}

}
