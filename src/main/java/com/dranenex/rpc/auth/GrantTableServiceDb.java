/*
 * Grants one operation type on a table service to a user, keeping the grant as a four-character
 * flag array in UserTable.type. It first looks up the row by user id and service code. With no row
 * it fills a fresh flag array for the requested type and persists the passed entity; otherwise it
 * sets one flag on the found row and writes the array back with a native update.
 */
package com.dranenex.rpc.auth;

import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.call.table.entity.UserTable;
import com.dranenex.rpc.db.DBexecuteVoid;

import java.util.List;

import javax.persistence.EntityManager;

class GrantTableServiceDb extends DBexecuteVoid{
    private final UserTable userTableService ;
    private final AuthOperTypeModel type ;

    GrantTableServiceDb(UserTable userTableService, AuthOperTypeModel type) {
        this.userTableService = userTableService;
        this.type = type;
    }

    @Override
    public void execute(EntityManager em) throws CustomException {
        //先检查该表服务是否已授权
        List<UserTable> userTableList = em.createNativeQuery("select * from user_table where user_id=? and service_code=?" , UserTable.class)
                .setParameter(1,userTableService.id.userId)
                .setParameter(2,userTableService.id.serviceCode)
                .getResultList();
        // Index 0 is insert, 2 is update and 3 is select; index 1 is never set by this class.
        if(userTableList.isEmpty()){
            //未授权
            //初始化type
            if(AuthOperTypeModel.INSERT ==  type){
                userTableService.type = new char[]{'1','0','0','0'};
                userTableService.isInsert = true ;
            }else if(AuthOperTypeModel.UPDATE == type){
                userTableService.type = new char[]{'0','0','1','0'};
                userTableService.isUpdate = true ;
            }else if(AuthOperTypeModel.SELECT == type){
                userTableService.type = new char[]{'0','0','0','1'};
                userTableService.isSelect = true ;
            }
            // For a type outside these three no branch runs, so the entity is persisted with
            // whatever type and flags it already carried.
            System.out.println("【验证】为用户 "+userTableService.id.userId+" 创建表服务授权。类型:"+type+"| 服务编码:" + userTableService.id.serviceCode + "|" + userTableService.type );
            em.persist(userTableService);
        }else{
            //已授权
            UserTable temp = userTableList.get(0) ;
            //修改授权
            if(AuthOperTypeModel.INSERT ==  type){
                // Flags are only raised here, never cleared: a row holding 1001 that is asked for
                // UPDATE becomes 1011.
                temp.type[0] = '1' ;
            }else if(AuthOperTypeModel.UPDATE == type){
                temp.type[2] = '1' ;
            }else if(AuthOperTypeModel.SELECT == type){
                temp.type[3] = '1' ;
            }
            System.out.println("【验证】已有授权表服务，为用户 "+userTableService.id.userId+" 增添表服务授权。类型:"+type+"| 服务编码:" + userTableService.id.serviceCode + "|" + userTableService.type );
            em.createNativeQuery("update user_table set type=? where user_id=? and service_code=?")
                    .setParameter(1,temp.type)
                    .setParameter(2,userTableService.id.userId)
                    .setParameter(3,userTableService.id.serviceCode)
                    .executeUpdate();
        }
    }
}
