/*
 * Declares user administration operations for a caller acting on a target user: enabling,
 * disabling, adding and deleting users, and granting or toggling method and table-service
 * permissions. Table services come in separate select, insert and update groups. Each group has
 * one add that takes full UserTable records and one that takes bare service codes. Every operation
 * returns a boolean and declares CustomException.
 */
package com.dranenex.rpc.base.manager;

import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.call.table.entity.UserMethod;
import com.dranenex.rpc.call.table.entity.UserTable;

import java.util.List;

public interface IAuthManager {
    boolean enableUser(String operatorId, String userId) throws CustomException;

    boolean disableUser(String operatorId, String userId) throws CustomException;

    boolean deleteUser(String operatorId, String userId) throws CustomException;

    boolean addUser(String operatorId, String userId, String userName, String password, String name) throws CustomException;

    boolean deleteUserMethods(String requestUserId, String userId, List<String> methods) throws CustomException;

    /**
     * Unlike the delete, disable and enable calls, which identify methods by strings, adding takes
     * UserMethod entities, so each grant carries its own status, date window and count fields.
     */
    boolean addUserMethods(String requestUserId, String userId, List<UserMethod> methods) throws CustomException;

    boolean disableUserMethods(String requestUserId, String userId, List<String> methods) throws CustomException;

    boolean enableUserMethods(String requestUserId, String userId, List<String> methods) throws CustomException;

    boolean addUserTableServices(String requestUserId, String userId, List<UserTable> services) throws CustomException;

    boolean addUserTableServiceCodes(String requestUserId, String userId, List<String> services) throws CustomException;

    boolean disableUserTableServices(String requestUserId, String userId, List<String> services) throws CustomException;

    boolean enableUserTableServices(String requestUserId, String userId, List<String> services) throws CustomException;

    /**
     * Insert-permission counterpart of addUserTableServices; TableTypeUtils reads index 0 of a
     * UserTable's type array as the insert flag.
     */
    boolean addUserInsertTableServices(String requestUserId, String userId, List<UserTable> services) throws CustomException;

    boolean addUserInsertTableServiceCodes(String requestUserId, String userId, List<String> services) throws CustomException;

    boolean disableInsertUserTableServices(String requestUserId, String userId, List<String> services) throws CustomException;

    boolean enableInsertUserTableServices(String requestUserId, String userId, List<String> services) throws CustomException;

    /**
     * Update-permission counterpart; TableTypeUtils reads index 2 of a UserTable's type array as
     * the update flag.
     */
    boolean addUserUpdateTableServices(String requestUserId, String userId, List<UserTable> services) throws CustomException;

    boolean addUserUpdateTableTableServiceCodes(String requestUserId, String userId, List<String> services) throws CustomException;

    boolean disableUpdateUserTableServices(String requestUserId, String userId, List<String> services) throws CustomException;

    boolean enableUpdateUserTableServices(String requestUserId, String userId, List<String> services) throws CustomException;

    /**
     * There is one delete for table services, with no separate select, insert or update variant.
     */
    boolean deleteUserTableServices(String requestUserId, String userId, List<String> services) throws CustomException;
}
