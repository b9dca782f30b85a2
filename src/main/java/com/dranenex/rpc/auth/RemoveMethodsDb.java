/*
 * Deletes a user's method grants with one JPQL delete per composed service-method id, so the
 * database rows match what DeleteUserMethodsCall removes from the cache.
 */
package com.dranenex.rpc.auth;

import com.dranenex.rpc.db.DBexecuteVoid;
import com.dranenex.rpc.utils.RpcUtils;

import java.util.List;

import javax.persistence.EntityManager;

class RemoveMethodsDb extends DBexecuteVoid {
    private final List methodIds ;
    private final User user ;
    RemoveMethodsDb(List methodIds,User user){
        this.methodIds = methodIds ;
        this.user = user ;
    }

    @Override
    public void execute(EntityManager em) {
        for(String methodId:(List<String>)methodIds) {
            // The split yields service then method, bound as the second and third parameters after
            // the user id.
            String[] id = RpcUtils.spltServiceMethod(methodId);
            em.createQuery("delete from UserMethod where user_id=? and service=? and method=?")
                    .setParameter(1, user.getId())
                    .setParameter(2, id[0])
                    .setParameter(3, id[1])
                    .executeUpdate();
        }
    }
}
