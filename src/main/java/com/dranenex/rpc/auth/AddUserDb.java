/*
 * Database action that persists one User through the given EntityManager; AddUserCall runs it via
 * RPCDBManager.
 */
package com.dranenex.rpc.auth;

import com.dranenex.rpc.db.DBexecuteVoid;

import javax.persistence.EntityManager;

class AddUserDb extends DBexecuteVoid{
    private final User newUser ;
    AddUserDb(User user){ this.newUser = user;}
    @Override
    public void execute(EntityManager entityManager) {
        entityManager.persist(newUser);
    }
}
