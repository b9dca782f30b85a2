/*
 * Maps JPA entity classes to their database columns by reflection, keeping one insertion-ordered
 * column-to-field map per class in a shared concurrent cache. getDBFieldMap builds and caches that
 * map, and the other three methods fetch it first. They then find the @Id field, or read each
 * mapped field from the given instance. A column name comes from a non-empty @Column name, or else
 * from the field name. Transient and static fields are skipped, and a class lacking @Entity or
 * @Table, or with no mapped field, raises CustomException.
 */
package com.dranenex.jpa.utils;

import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * JPA 实体与数据库字段映射的工具类
 */
public class JPAUtls {
	//保存 类属性与数据库的映射  
	private static Map<Class<?>, Map<String, Field>> clazzDBFieldMap = new ConcurrentHashMap<Class<?>, Map<String, Field>>();
	
	/**
	 * 
	 *<b>方法名称：</b>JPAUtls.java.getPKName<br>
	 *<b>方法说明：</b>(取得主键名称) <br>
	 *<b>参        数：</b>@param value
	 *<b>参        数：</b>@return
	 *<b>参        数：</b>@throws CustomException
	 */
	public static String getPKName(Object value) throws CustomException{
		// value must be non-null because its runtime class selects the mapping. The result is the
		// column name, not the field name, of the first @Id field in declaration order, or null if
		// no field carries @Id.
		Class<?> clazz = value.getClass();
		Map<String,Field> fieldMap = getDBFieldMap(clazz);
		Field field;
		for (String key : fieldMap.keySet()) {
			field = fieldMap.get(key);
			if(null !=field.getAnnotation(Id.class)){
				return key;
			}
		}
		return null;
	}
	/**
	 * 
	 *<b>方法名称：</b>JPAUtls.java.getTableInfo<br>
	 *<b>方法说明：</b>取得表信息,names[0]：表名，names[1]：主键名称，names[2]：主键值<br>
	 *<b>参        数：</b>@param value
	 *<b>参        数：</b>@return
	 *<b>参        数：</b>@throws CustomException
	 */
	public static Object[] getTableInfo(Object value) throws CustomException{
		Class<?> clazz = value.getClass();
		Map<String,Field> fieldMap = getDBFieldMap(clazz);
		Object[] names = new Object[3];
		Field field;
		// getDBFieldMap has already rejected classes without @Table, so this lookup returns an
		// annotation here.
		names[0] = clazz.getAnnotation(Table.class).name();
		for (String key : fieldMap.keySet()) {
			field = fieldMap.get(key);
			if(null !=field.getAnnotation(Id.class)){
				try {
					names[1] = key;
					// Reading a private field works because getDBFieldMap made every declared
					// field accessible. Without an @Id field, slots 1 and 2 stay null.
					names[2] = field.get(value);
				} catch (IllegalArgumentException | IllegalAccessException e) {
					throw new CustomException(e);
				}
				return names;
			}
		}
		return names;
	}
	
	/**
	 * 
	 *<b>方法名称：</b>JPAUtls.java.object2Map<br>
	 *<b>方法说明：</b>(封装成map) <br>
	 *<b>参        数：</b>@param value
	 *<b>参        数：</b>@return
	 *<b>参        数：</b>@throws CustomException
	 */
	public static Map<String,Object> object2Map(Object value) throws CustomException{
		Class<?> clazz = value.getClass();
		Map<String,Field> fieldMap = getDBFieldMap(clazz);
		Map<String, Object> map = new HashMap<String, Object>();
		for (String key : fieldMap.keySet()) {
			try {
				// Keys are column names: a field userName with @Column(name="user_name") lands
				// under user_name. The HashMap drops declaration order.
				map.put(key, fieldMap.get(key).get(value));
			} catch (IllegalArgumentException | IllegalAccessException e) {
				throw new CustomException(e);
			}
		}
		return map;
	}
	
	
	
	
	/**
	 * 
	 *<b>方法名称：</b>JPAUtls.java.getDBFieldMap<br>
	 *<b>方法说明：</b>(取得某一类类属性与数据库的映射)  <br>
	 *<b>参        数：</b>@param clazz
	 *<b>参        数：</b>@return
	 *<b>参        数：</b>@throws CustomException
	 */
	public static Map<String, Field> getDBFieldMap(Class<?> clazz) throws CustomException{
		// A cache hit skips every annotation check. Classes that fail validation are never cached,
		// so they fail again on each call.
		Map<String, Field> map = clazzDBFieldMap.get(clazz);
		if(map != null){
			return map;
		}
		
		if(null == clazz.getAnnotation(Entity.class)){
			throw new CustomException("", clazz.getName()+"没有Entity注解");
		}
		if(null == clazz.getAnnotation(Table.class)){
			throw new CustomException("", clazz.getName()+"没有Table注解");
		}
		
		//使用 LinkedHashMap 保持字段的声明顺序，填充完再放入缓存
		map = new LinkedHashMap<String, Field>();
		
		// Only fields declared on this class are seen, not inherited ones.
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {
			field.setAccessible(true);
			//构建属性内容相对于数据库的内容Map
			Transient t = field.getAnnotation(Transient.class);   //非数据表字段
			if(t == null && !Modifier.isStatic(field.getModifiers())){//不是非数据表字段，也不是静态字段
				String dbField = field.getName();  			//数据库字段的名称
				Column c = field.getAnnotation(Column.class);	//注解的字段
				//如果对应数据库字段的注解不为空，且对应的名称不为空，则名称取注解的名称
				if(c != null && c.name() != null && !c.name().isEmpty()){
					// If two fields resolve to one column name, the later field replaces the
					// earlier one, but the key keeps its first position.
					dbField = c.name();
				}
				//在map中保存数据库字段与属性的就对应关系
				map.put(dbField, field);
			}
		}
		if(map.isEmpty()){
			throw new CustomException("", clazz.getName()+"没有数据库映射属性");
		}
		// The map is cached only once complete. Two threads that miss at the same time may each
		// build one, and the later put wins.
		clazzDBFieldMap.put(clazz, map);
		return map;
	}
}
