/*
 * Derives a UserTable's transient insert, update and select flags from its four-character type
 * array.
 */
package com.dranenex.rpc.base.utils;

import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.rpc.base.constants.Constants;
import com.dranenex.rpc.call.table.entity.UserTable;

public class TableTypeUtils {
    public static void initType(UserTable table){
        // A type array of any other length falls back to select-only. Otherwise any character but
        // '0' grants, so "1101" gives insert and select but not update, and index 1 is ignored.
        if(StringUtils.isNull(table.type) || table.type.length != 4){
            table.isSelect=true;
            table.isInsert=false;
            table.isUpdate=false;
        }else{
            table.isInsert=table.type[0]!= Constants.DISABLE_INT;
            table.isUpdate=table.type[2]!= Constants.DISABLE_INT;
            table.isSelect=table.type[3]!= Constants.DISABLE_INT;
        }
    }
}
