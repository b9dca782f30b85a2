/*
 * Re-enables a user's method grants in the database, issuing one update per id that sets status to
 * the enabled literal EnableUserMethodsCall writes into the cache; an empty list runs no query.
 */
package com.dranenex.rpc.auth;

import com.dranenex.rpc.db.DBexecuteVoid;
import com.dranenex.rpc.utils.RpcUtils;

import java.util.List;

import javax.persistence.EntityManager;

class EnableMethodsDb extends DBexecuteVoid {
    private final List methodIds ;
    private final User user ;
    EnableMethodsDb(List methodIds , User user){
        this.methodIds = methodIds ;
        this.user = user ;
    }

    @Override
    public void execute(EntityManager em) {
        for(String methodId:(List<String>)methodIds) {
            // Splits each composed id into service (id[0]) and method (id[1]); all updates run
            // within this single execute call.
            String[] id = RpcUtils.spltServiceMethod(methodId) ;
            em.createQuery("update UserMethod set status=? where user_id=? and service=? and method=?")
                    .setParameter(1,"启用")
                    .setParameter(2,user.getId())
                    .setParameter(3,id[0])
                    .setParameter(4,id[1])
                    .executeUpdate();
        }
    }
}
