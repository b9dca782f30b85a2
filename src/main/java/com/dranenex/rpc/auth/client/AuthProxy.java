/*
 * Exposes AuthManager's user, method and table-service operations under the RPC name authManager,
 * with the http flag set. Each method forwards its arguments to the matching static AuthManager
 * method, passing 0 and null as the two leading arguments. Table-service methods come in groups
 * that differ only in the AuthOperTypeModel they fix: the unprefixed ones use SELECT, the Insert
 * ones INSERT and the Update ones UPDATE. The Codes variants build UserTable objects from bare
 * service codes before forwarding. No method here checks its inputs; results and exceptions come
 * from AuthManager, except in addUserMethods.
 */
package com.dranenex.rpc.auth.client;

import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.annotation.RpcClass;
import com.dranenex.rpc.auth.AuthManager;
import com.dranenex.rpc.auth.AuthOperTypeModel;
import com.dranenex.rpc.base.manager.IAuthManager;
import com.dranenex.rpc.call.table.entity.UserMethod;
import com.dranenex.rpc.call.table.entity.UserTable;

import java.util.ArrayList;
import java.util.List;

@RpcClass(value = "authManager", http = true)
public final class AuthProxy implements IAuthManager {
	/**
	 * personId identifies the user in every method of this class; activateKey is forwarded
	 * untouched.
	 */
	public boolean deleteUser(String activateKey,
			String personId) throws CustomException {
		return AuthManager.deleteUser(0, null, activateKey, personId);
	}
	
	public boolean disableUser(String activateKey,
			String personId) throws CustomException {
		return AuthManager.disableUser(0, null, activateKey, personId);
	}
	
	public boolean enableUser(String activateKey,
			String personId) throws CustomException {
		return AuthManager.enableUser(0, null, activateKey, personId);
	}
	/**
	 * The password string is forwarded exactly as received; this layer does no hashing or checks.
	 */
	public boolean addUser(String activateKey,
			String personId, String userName,
			String password, String name)
			throws CustomException {

		return AuthManager.addUser(0, null, activateKey, personId, userName, password, name);
	}
	
	public boolean deleteUserMethods(String activateKey,
			String personId,
			List<String> methods) throws CustomException {
		return AuthManager.deleteUserMethods(0, null, activateKey, personId, methods);
	}
	
	public boolean addUserMethods(String activateKey,
			String personId,
			List<UserMethod> methods) throws CustomException {
		// Unlike the other methods, any Throwable from AuthManager is printed and turned into a
		// false result instead of reaching the caller.
		try {
			return AuthManager.addUserMethods(0, null, activateKey, personId, methods);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean disableUserMethods(String activateKey,
			String personId,
			List<String> methodIds) throws CustomException {
		return AuthManager.disableUserMethods(0, null, activateKey, personId, methodIds);
	}
	
	public boolean enableUserMethods(String activateKey,
			String personId,
			List<String> methodIds) throws CustomException {
		return AuthManager.enableUserMethods(0, null, activateKey, personId, methodIds);
	}

	public boolean deleteUserTableServices(String activateKey,
			String personId,
			List<String> userTableServiceCodes) throws CustomException {
		return AuthManager.deleteUserTableServices(0, null, activateKey, personId, userTableServiceCodes);
	}
	
	public boolean addUserTableServices(String activateKey,
			String personId,
			List<UserTable> userTableServices) throws CustomException {

		// Callers get SELECT permission here even though the method name names no operation; the
		// Insert or Update variants grant the other kinds.
		return AuthManager.addUserTableServices(0, null, activateKey, personId, userTableServices,
				AuthOperTypeModel.SELECT);
	}
	
	public boolean addUserTableServiceCodes(String activateKey,
			String personId,
			List<String> tableServiceCodes) throws CustomException {
		List<UserTable> usertables = new ArrayList<UserTable>();
		// One array instance is assigned to every UserTable built in this call, so changing it on
		// one table changes it on all. The Insert and Update code variants assign no type array.
		char[] charArray = {'0', '0', '0', '1'};
		for (String code : tableServiceCodes) {
			UserTable table = new UserTable(code);
			table.type = charArray;
			usertables.add(table);
		}
		return AuthManager.addUserTableServices(0, null, activateKey, personId, usertables,
				AuthOperTypeModel.SELECT);
	}
	/**
	 * Passes SELECT so AuthManager receives the operation kind to disable along with the codes;
	 * the Insert and Update versions pass their own kind.
	 */
	public boolean disableUserTableServices(String activateKey,
			String personId,
			List<String> tableServiceCodes) throws CustomException {
		return AuthManager.disableUserTableServicesType(0, null, activateKey, personId, tableServiceCodes,
				AuthOperTypeModel.SELECT);
	}
	
	public boolean enableUserTableServices(String activateKey,
			String personId,
			List<String> tableServiceCodes) throws CustomException {
		return AuthManager.enableUserTableServicesType(0, null, activateKey, personId, tableServiceCodes,
				AuthOperTypeModel.SELECT);
	}
	
	
	//*******************INSERT表权限**********************//

	public boolean addUserInsertTableServices(String activateKey,
			String personId,
			List<UserTable> userTableServices) throws CustomException {

		return AuthManager.addUserTableServices(0, null, activateKey, personId, userTableServices,
				AuthOperTypeModel.INSERT);
	}

	public boolean addUserInsertTableServiceCodes(String activateKey,
			String personId,
			List<String> tableServiceCodes) throws CustomException {
		// Builds each UserTable from its code alone, so its type stays whatever the UserTable
		// constructor sets.
		List<UserTable> usertables = new ArrayList<UserTable>();
		for (String code : tableServiceCodes) {
			UserTable table = new UserTable(code);
			usertables.add(table);
		}
		return AuthManager.addUserTableServices(0, null, activateKey, personId, usertables,
				AuthOperTypeModel.INSERT);
	}
	public boolean disableInsertUserTableServices(String activateKey,
			String personId,
			List<String> tableServiceCodes) throws CustomException {
		return AuthManager.disableUserTableServicesType(0, null, activateKey, personId, tableServiceCodes,
				AuthOperTypeModel.INSERT);
	}
	
	public boolean enableInsertUserTableServices(String activateKey,
			String personId,
			List<String> tableServiceCodes) throws CustomException {
		return AuthManager.enableUserTableServicesType(0, null, activateKey, personId, tableServiceCodes,
				AuthOperTypeModel.INSERT);
	}
	//*****************UPDATE表权限*****************//
	public boolean addUserUpdateTableServices(String activateKey,
			String personId,
			List<UserTable> userTableServices) throws CustomException {

		return AuthManager.addUserTableServices(0, null, activateKey, personId, userTableServices,
				AuthOperTypeModel.UPDATE);
	}
	/**
	 * Same as addUserInsertTableServiceCodes but granting UPDATE.
	 */
	public boolean addUserUpdateTableTableServiceCodes(String activateKey,
			String personId,
			List<String> tableServiceCodes) throws CustomException {
		List<UserTable> usertables = new ArrayList<UserTable>();
		for (String code : tableServiceCodes) {
			usertables.add(new UserTable(code));
		}
		return AuthManager.addUserTableServices(0, null, activateKey, personId, usertables,
				AuthOperTypeModel.UPDATE);
	}
	
	public boolean disableUpdateUserTableServices(String activateKey,
			String personId,
			List<String> tableServiceCodes) throws CustomException {
		return AuthManager.disableUserTableServicesType(0, null, activateKey, personId, tableServiceCodes,
				AuthOperTypeModel.UPDATE);
	}
	
	public boolean enableUpdateUserTableServices(String activateKey,
			String personId,
			List<String> tableServiceCodes) throws CustomException {
		return AuthManager.enableUserTableServicesType(0, null, activateKey, personId, tableServiceCodes,
				AuthOperTypeModel.UPDATE);
	}
}
