package com.dranenex.rpc.db;

import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;

/**
 * 数据库字段的描述信息
 */

public class DBFieldMeta{
	/**字段的名称**/
	private String name;

	/**字段的类型**/
	private MyQDPDBType type;

	/**字段的长度**/
	private int length;

	/**字段的精度**/
	private int accuracy;

	/**字段是否为主键 默认不是**/
	private boolean isPk=false;

	/**字段是否能够为空 默认可以**/
	private boolean ableNull = true;

	/**字段的描述**/
	private String remark;

	/**字段的默认值**/
	private String defaultValue;

	@Override
	public String toString() {
		// Fields are joined by ';' in a fixed order, and null fields print as "null".
		return name + ";" +type+";"+length+";"+accuracy+";"+isPk+";"+ableNull+";"+defaultValue+";"+remark;
	}
	
	/**
	 * Leaves name and type null and length 0. Only the defaults isPk=false and ableNull=true are
	 * set.
	 */
	public DBFieldMeta() {

	}
	
	public DBFieldMeta(String name,int length) {
		this.name = name;
		this.length = length;
		// This constructor always makes a String field and skips the length lookup. Accuracy stays
		// 0.
		this.type = MyQDPDBType.String;
	}

	/**
	 * 精度只在浮点类型时生效
	 * @throws CustomException 
	 */
	public DBFieldMeta(String name, MyQDPDBType type, String length, String accuracy) throws CustomException {
		this.name = name;
		this.type = type;
		// The length string is not parsed here. It goes through the type-aware lookup, which gets
		// both the type and the raw text.
		this.length = MyQDPDBTypeUtils.getDefaultDBlength(type, length);
		// Accuracy is kept only for Float fields with a non-null accuracy string. For any other
		// type it stays 0, so a String field built with accuracy "2" reports 0.
		if(!StringUtils.isNull(accuracy) && type == MyQDPDBType.Float){
			this.accuracy = StringUtils.toInt(accuracy, 0);
		}
	}
	
	public DBFieldMeta(String name,MyQDPDBType type,int length,int accuracy) throws CustomException {
		// The ints are turned into strings so this path goes through the same length lookup and
		// the same Float-only accuracy rule as the string constructors.
		this(name,type,length+"",accuracy+"");
	}
	
	public DBFieldMeta(String name, String type, String length,String accuracy) throws CustomException {
		// The type name is resolved before delegating, so the length and accuracy rules act on the
		// resolved type.
		this(name,MyQDPDBTypeUtils.getMyQDPDBType(type),length,accuracy);
	}

	public DBFieldMeta(String name,String type,int length,int accuracy) throws CustomException {
		this(name,type,length+"",accuracy+"");
	}
	
	
	

	/**
	 * 
	 *<b>方法名称：</b>DBFieldMeta.java.getName<br>
	 *<b>方法说明：</b>(取得字段名称)  <br>
	 *<b>参        数：</b>@return
	 */
	public  String getName() {
		return name;
	}

	/**
	 * 
	 *<b>方法名称：</b>DBFieldMeta.java.setName<br>
	 *<b>方法说明：</b>(设置字段名称)  <br>
	 *<b>参        数：</b>@param name 字段名称
	 */
	public  void setName(String name) {
		this.name = name;
	}

	/**
	 * 
	 *<b>方法名称：</b>DBFieldMeta.java.getType<br>
	 *<b>方法说明：</b>(取字段类型)  <br>
	 *<b>参        数：</b>@return
	 * @throws CustomException 
	 */
	public  MyQDPDBType getType() throws CustomException {
		return type;
	}

	/**
	 * 
	 *<b>方法名称：</b>DBFieldMeta.java.setType<br>
	 *<b>方法说明：</b>(设置字段类型)  <br>
	 *<b>参        数：</b>@param type 字段类型
	 */
	public  void setType(MyQDPDBType type) {
		this.type = type;
	}

	/**
	 * 
	 *<b>方法名称：</b>DBFieldMeta.java.getLength<br>
	 *<b>方法说明：</b>(取得字段长度)  <br>
	 *<b>参        数：</b>@return
	 */
	public  int getLength() {
		return length;
	}

	/**
	 * 
	 *<b>方法名称：</b>DBFieldMeta.java.setLength<br>
	 *<b>方法说明：</b>(设置字段长度)  <br>
	 *<b>参        数：</b>@param length  字段长度
	 */
	public  void setLength(int length) {
		this.length = length;
	}

	/**
	 * 
	 *<b>方法名称：</b>DBFieldMeta.java.getAccuracy<br>
	 *<b>方法说明：</b>(取字段精度)  <br>
	 *<b>参        数：</b>@return
	 */
	public  int getAccuracy() {
		return accuracy;
	}

	/**
	 * 
	 *<b>方法名称：</b>DBFieldMeta.java.setAccuracy<br>
	 *<b>方法说明：</b>(设置字段精度)  <br>
	 *<b>参        数：</b>@param accuracy  字段精度
	 */
	public  void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}

	/**
	 * 
	 *<b>方法名称：</b>DBFieldMeta.java.isAbleNull<br>
	 *<b>方法说明：</b>(字段是否能为空)  <br>
	 *<b>参        数：</b>@return
	 */
	public  boolean isAbleNull() {
		return ableNull;
	}

	/**
	 * 
	 *<b>方法名称：</b>DBFieldMeta.java.setAbleNull<br>
	 *<b>方法说明：</b>(设置字段是否能为空)  <br>
	 *<b>参        数：</b>@param ableNull 字段是否能为空
	 */
	public  void setAbleNull(boolean ableNull) {
		this.ableNull = ableNull;
	}

	/**
	 * 
	 *<b>方法名称：</b>DBFieldMeta.java.isPk<br>
	 *<b>方法说明：</b>(是否为主键)  <br>
	 *<b>参        数：</b>@return
	 */
	public  boolean isPk() {
		return isPk;
	}

	/**
	 * 
	 *<b>方法名称：</b>DBFieldMeta.java.setPk<br>
	 *<b>方法说明：</b>(设置是否为主键)  <br>
	 *<b>参        数：</b>@param isPk 是否为主键
	 */
	public  void setPk(boolean isPk) {
		this.isPk = isPk;
	}

	/**
	 * 
	 *<b>方法名称：</b>DBFieldMeta.java.getRemark<br>
	 *<b>方法说明：</b>(取字段描述)  <br>
	 *<b>参        数：</b>@return
	 */
	public  String getRemark() {
		return remark;
	}

	/**
	 * 
	 *<b>方法名称：</b>DBFieldMeta.java.setRemark<br>
	 *<b>方法说明：</b>(设置字段描述)  <br>
	 *<b>参        数：</b>@param remark 字段描述
	 */
	public  void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * 
	 *<b>方法名称：</b>DBFieldMeta.java.getDefaultValue<br>
	 *<b>方法说明：</b>(字段默认值)  <br>
	 *<b>参        数：</b>@return
	 */
	public  String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * 
	 *<b>方法名称：</b>DBFieldMeta.java.setDefaultValue<br>
	 *<b>方法说明：</b>(设置字段默认值)  <br>
	 *<b>参        数：</b>@param defaultValue 字段默认值
	 */
	public  void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	
}
