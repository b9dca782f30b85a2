/*
 * Persists one UserMethod grant; AddUserMethodsCall runs it once per grant, and a duplicate user,
 * service and method key reaches it as a primary-key exception.
 */
package com.dranenex.rpc.auth;

import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.call.table.entity.UserMethod;
import com.dranenex.rpc.db.DBexecuteVoid;

import javax.persistence.EntityManager;

class GrantMethodDb extends DBexecuteVoid{
    private final UserMethod userMethod ;
    GrantMethodDb(UserMethod userMethod){
        this.userMethod = userMethod ;
    }

    @Override
    public void execute(EntityManager em) throws CustomException {
        em.persist(userMethod);
    }
}
