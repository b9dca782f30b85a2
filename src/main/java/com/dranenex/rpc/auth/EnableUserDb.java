/*
 * Sets a user's status to 启用 and stamps lastLogout with the current time in the database. Unlike
 * the call classes, it touches no cache and catches no exceptions of its own.
 */
package com.dranenex.rpc.auth;

import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.rpc.db.DBexecuteVoid;

import javax.persistence.EntityManager;

class EnableUserDb extends DBexecuteVoid {

  EnableUserDb(final User user) {
    this.user = user;
  }

  @Override
  public void execute(EntityManager entityManager) {
    entityManager.createQuery("update User set status=? ,lastLogout=? where id=?")
            .setParameter(1, "启用")
            .setParameter(2, StringUtils.getCurrentTime())
            .setParameter(3, user.getId())
            .executeUpdate();
  }

  private final User user;
}
