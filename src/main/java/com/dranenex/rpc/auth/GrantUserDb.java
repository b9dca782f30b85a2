/*
 * Persists the user only when no existing record was passed in, so AddUserMethodsCall can grant
 * methods to an already stored user without inserting it again.
 */
package com.dranenex.rpc.auth;

import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.db.DBexecuteVoid;

import javax.persistence.EntityManager;

class GrantUserDb extends DBexecuteVoid{
    private final User existing ;
    private final User user ;
    GrantUserDb(User existing , User user){
        this.existing = existing ;
        this.user = user ;
    }

    @Override
    public void execute(EntityManager em) throws CustomException {
        if(existing == null){
            em.persist(user);
        }
    }
}
