/*
 * Declares grant, delete, disable and enable operations on a target user's URL services, in the
 * same shape as IAuthManager's table-service calls.
 */
package com.dranenex.rpc.base.manager;

import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.List;
import java.util.Map;

public interface ITranAuthManager {
    /**
     * Grants take a String-to-String map rather than a list.
     */
    boolean addUserUrlServiceCodes(String requestUserId, String userId, Map<String,String> services) throws CustomException;

    boolean deleteUserUrlServices(String requestUserId, String userId, List<String> services) throws CustomException;

    boolean disableUserUrlServices(String requestUserId, String userId, List<String> services) throws CustomException;

    boolean enableUserUrlServices(String requestUserId, String userId, List<String> services) throws CustomException;
}
