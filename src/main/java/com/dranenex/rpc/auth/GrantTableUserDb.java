/*
 * Persists a User as one database action; unlike GrantUserDb it does no existence check and calls
 * persist every time.
 */
package com.dranenex.rpc.auth;

import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.db.DBexecuteVoid;

import javax.persistence.EntityManager;

class GrantTableUserDb extends DBexecuteVoid {
    private final User user ;
    GrantTableUserDb(User user) {
        this.user = user;
    }

    @Override
    public void execute(EntityManager entityManager) throws CustomException {
        entityManager.persist(user);
    }
}
