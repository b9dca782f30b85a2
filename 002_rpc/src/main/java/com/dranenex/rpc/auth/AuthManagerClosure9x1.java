package com.dranenex.rpc.auth;

import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.db.DBexecuteVoid;

import javax.persistence.EntityManager;

class AuthManagerClosure9x1 extends DBexecuteVoid {
    private final User user ;
    AuthManagerClosure9x1(User user) {
        this.user = user;
    }

    @Override
    public void execute(EntityManager entityManager) throws CustomException {
        entityManager.persist(user);
    }
}
