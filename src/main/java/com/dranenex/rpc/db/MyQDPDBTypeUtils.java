/*
 * Maps loosely written column type names to MyQDPDBType values, picks default lengths and
 * precisions for fields, and derives a database kind from a JDBC driver string. Every method is
 * static and keeps no shared state. getMyQDPDBType calls getMyQDPDBStringTypeList before trying
 * its prefix rules.
 */
package com.dranenex.rpc.db;

import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.ArrayList;
import java.util.List;

public final class MyQDPDBTypeUtils {
   private MyQDPDBTypeUtils() {
   }

   /**
    * A null argument becomes the text "null", fails to parse and takes the fallback. Integer and
    * Float fall back to 11 and every other type keeps 255, so (Integer, null) gives 11 and
    * (String, " 40 ") gives 40.
    */
   public static int getDefaultDBlength(MyQDPDBType dbFieldType, Object dbFieldLen) {
      int len = 255;

      try {
         len = Integer.parseInt((dbFieldLen + "").trim());
      } catch (Exception e) {
         if (MyQDPDBType.Integer == dbFieldType || MyQDPDBType.Float == dbFieldType) {
            len = 11;
         }
      }

      return len;
   }

   /**
    * Only Float fields read a precision, so (Integer, "2") gives 0 and (Float, "2") gives 2. A
    * value that will not parse also leaves 0.
    */
   public static int getDefaultDBAccuracy(MyQDPDBType dbFieldType, Object dbFieldAcc) {
      int acc = 0;

      try {
         if (dbFieldType == MyQDPDBType.Float) {
            acc = Integer.parseInt((dbFieldAcc + "").trim());
         }
      } catch (Exception e) {
      }

      return acc;
   }

   /**
    * Checks are case-sensitive substring tests in this order, and the first hit wins. A driver
    * string matching none of them throws.
    */
   public static String getDatabaseTypeByDriver(String driver) throws CustomException {
      if (StringUtils.isNull(driver)) {
         throw new CustomException("", "驱动类型不能为空");
      } else if (driver.contains("oracle")) {
         return "oracle";
      } else if (driver.contains("mysql")) {
         return "mysql";
      } else if (driver.contains("sqlserver")) {
         return "sqlserver";
      } else if (driver.contains("postgresql")) {
         return "postgresql";
      } else if (driver.contains("db2")) {
         return "db2";
      } else {
         throw new CustomException("", "未知驱动【" + driver + "】");
      }
   }

   public static MyQDPDBType getMyQDPDBType(String dsFieldType) throws CustomException {
      MyQDPDBType fieldType = null;
      if (StringUtils.isNull(dsFieldType)) {
         return MyQDPDBType.String;
      } else {
         // Trimming and lower-casing here lets every check below compare against lower-case
         // literals.
         dsFieldType = dsFieldType.trim() + "";
         dsFieldType = dsFieldType.toLowerCase();
         // Exact names in the string list win before any prefix rule is tried.
         if (dsFieldType != null && !getMyQDPDBStringTypeList().contains(dsFieldType.toLowerCase())) {
            // A decimal with a non-zero scale skips this Integer branch and becomes Float:
            // "decimal(10,2)" matches the regex, while "decimal(10,0)" and "decimal(10)" stay
            // Integer.
            if (!dsFieldType.startsWith("int") && !dsFieldType.startsWith("integer") && !dsFieldType.startsWith("number") && !dsFieldType.startsWith("整数") && (!dsFieldType.startsWith("decimal") || dsFieldType.matches("decimal.*,\\s*0*[1-9].*")) && !dsFieldType.startsWith("serial") && !dsFieldType.startsWith("Long") && !dsFieldType.equals("long")) {
               if (!dsFieldType.startsWith("double") && !dsFieldType.startsWith("float") && !dsFieldType.startsWith("小数") && !dsFieldType.startsWith("decimal")) {
                  // Anything starting with "date", such as "datetime", maps to Date because this
                  // test comes before the timestamp test.
                  if (!dsFieldType.startsWith("date") && !dsFieldType.startsWith("日期")) {
                     if (!dsFieldType.startsWith("timestamp") && !dsFieldType.startsWith("时间戳")) {
                        if (!dsFieldType.startsWith("blob") && !dsFieldType.startsWith("binary") && !dsFieldType.startsWith("longblob") && !dsFieldType.startsWith("long raw") && !dsFieldType.startsWith("long varbinary")) {
                           if (!dsFieldType.startsWith("clob") && !dsFieldType.startsWith("mediumtext") && !dsFieldType.startsWith("longtext") && !dsFieldType.startsWith("long varchar")) {
                              // An input that matches no rule is rejected here rather than given a
                              // default type.
                              throw new CustomException("", "数据源XML文件中的字段暂时不支持【" + dsFieldType + "】数据类型！");
                           }

                           fieldType = MyQDPDBType.CLOB;
                        } else {
                           fieldType = MyQDPDBType.BLOB;
                        }
                     } else {
                        fieldType = MyQDPDBType.Timestam;
                     }
                  } else {
                     fieldType = MyQDPDBType.Date;
                  }
               } else {
                  fieldType = MyQDPDBType.Float;
               }
            } else {
               fieldType = MyQDPDBType.Integer;
            }
         } else {
            fieldType = MyQDPDBType.String;
         }

         return fieldType;
      }
   }

   /**
    * The list is built fresh on every call and is matched only against whole names.
    */
   public static List<String> getMyQDPDBStringTypeList() {
      List<String> list = new ArrayList<>();
      list.add("");
      list.add("null");
      list.add("text");
      list.add("textarea");
      list.add("combobox");
      list.add("char");
      list.add("varchar");
      list.add("varchar2");
      list.add("string");
      list.add("selectsimple");
      list.add("select");
      list.add("selectds");
      list.add("selectrelation");
      list.add("mydatetime");
      list.add("boolean");
      list.add("nvarchar2");
      list.add("字符串");
      return list;
   }
}
