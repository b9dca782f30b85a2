/* 代替 dranenex 的 reflect 库（stubs/ 下的替代实现，只含本项目调用的成员） */
package com.dranenex.reflect.client;

import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.annotation.RpcClass;
import com.dranenex.reflect.annotation.RpcParam;
import com.dranenex.reflect.meta.ClassMeta;
import com.dranenex.reflect.meta.MethodMeta;
import com.dranenex.reflect.meta.MethodValueMeta;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * 服务类的装载、方法查找、参数匹配和调用
 */
public class ClassUtils {

	/**
	 * 禁用状态
	 */
	private static final String DISABLE = "禁用";

	/**
	 * 带@RpcClass注解的class文件中含有的注解描述符
	 */
	private static final byte[] RPC_CLASS_DESC = ("L" + RpcClass.class.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);

	private static final Gson gson = new Gson();

	/**
	 * 本节点已装载的服务（load()的结果）
	 */
	private static volatile Map<String, ClassMeta> classMetaMap = new LinkedHashMap<String, ClassMeta>();

	/**
	 * 扫描运行时的整个类路径（java.class.path及上下文类加载器的URL），通过上下文类加载器装载带@RpcClass的类，
	 * 结果同时作为本节点的服务
	 */
	public static Map<String, ClassMeta> load() throws CustomException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = ClassUtils.class.getClassLoader();
		}
		Set<String> classNames = new LinkedHashSet<String>();
		for (File file : getClassPath(loader)) {
			try {
				if (file.isDirectory()) {
					scanDirectory(file.toPath(), classNames);
				} else {
					scanJar(file, classNames);
				}
			} catch (IOException e) {
				// 不能读取的路径跳过
			}
		}
		Map<String, ClassMeta> map = new LinkedHashMap<String, ClassMeta>();
		for (String className : classNames) {
			Class<?> clazz;
			ClassMeta classMeta;
			try {
				clazz = Class.forName(className, false, loader);
				if (!clazz.isAnnotationPresent(RpcClass.class)) {
					continue;
				}
				classMeta = new ClassMeta(clazz);
			} catch (Throwable e) {
				// 不能装载的类跳过
				continue;
			}
			String name = clazz.getAnnotation(RpcClass.class).value();
			ClassMeta old = map.get(name);
			if (old != null) {
				throw new CustomException("", "服务名【" + name + "】重复：" + old.getClazzName() + "，" + classMeta.getClazzName());
			}
			map.put(name, classMeta);
		}
		classMetaMap = map;
		return map;
	}

	/**
	 * 查找启用的服务中启用的同名方法，map为null时查本节点的服务；服务或方法不存在、被禁用时返回null
	 */
	public static List<MethodMeta> findMethodBefore(Map<String, ClassMeta> map, String rpcName, String methodName) throws CustomException {
		return findMethodBefore(map, rpcName, methodName, false);
	}

	/**
	 * 查找启用的服务中启用的同名方法，isHttpCall时只查可以http调用的服务
	 */
	public static List<MethodMeta> findMethodBefore(Map<String, ClassMeta> map, String rpcName, String methodName, boolean isHttpCall) throws CustomException {
		if (map == null) {
			map = classMetaMap;
		}
		if (rpcName == null || methodName == null) {
			return null;
		}
		ClassMeta classMeta = map.get(rpcName);
		if (classMeta == null || DISABLE.equals(classMeta.getStatus()) || (isHttpCall && !classMeta.isHttp())) {
			return null;
		}
		List<MethodMeta> metas = classMeta.getMethodMetas(methodName);
		if (metas == null) {
			return null;
		}
		List<MethodMeta> list = new ArrayList<MethodMeta>();
		for (MethodMeta meta : metas) {
			if (!DISABLE.equals(meta.getStatus())) {
				list.add(meta);
			}
		}
		return list.isEmpty() ? null : list;
	}

	/**
	 * 按位置匹配参数值，返回可以接受这些值的方法（值已转换为参数类型）
	 */
	public static List<MethodValueMeta> findMethodObjs(String rpcName, String methodName, List<MethodMeta> list, Object[] values) throws CustomException {
		List<MethodValueMeta> result = new ArrayList<MethodValueMeta>();
		if (list != null) {
			for (MethodMeta meta : list) {
				try {
					result.add(new MethodValueMeta(meta, matchObjs(meta.getMethod(), values == null ? new Object[0] : values, false)));
				} catch (Exception e) {
					// 参数不匹配
				}
			}
		}
		return result;
	}

	/**
	 * 按参数名匹配参数值
	 */
	public static List<MethodValueMeta> findMethodMap(String rpcName, String methodName, List<MethodMeta> list, Map<String, Object> valueMap) throws CustomException {
		List<MethodValueMeta> result = new ArrayList<MethodValueMeta>();
		if (list != null) {
			for (MethodMeta meta : list) {
				try {
					result.add(new MethodValueMeta(meta, matchMap(meta.getMethod(), valueMap == null ? new LinkedHashMap<String, Object>() : valueMap, false)));
				} catch (Exception e) {
					// 参数不匹配
				}
			}
		}
		return result;
	}

	/**
	 * JSON参数匹配：对象按参数名，数组按位置
	 */
	public static List<MethodValueMeta> findMethodJson(String rpcName, String methodName, List<MethodMeta> list, String json) throws CustomException {
		JsonElement tree;
		try {
			tree = json == null || json.trim().isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(json);
		} catch (RuntimeException e) {
			throw new CustomException("", "服务【" + rpcName + "】的方法【" + methodName + "】的JSON参数格式错误：" + e.getMessage());
		}
		Map<String, Object> valueMap = null;
		Object[] values = null;
		if (tree.isJsonObject()) {
			valueMap = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, JsonElement> entry : ((JsonObject) tree).entrySet()) {
				valueMap.put(entry.getKey(), entry.getValue());
			}
		} else if (tree.isJsonArray()) {
			JsonArray array = (JsonArray) tree;
			values = new Object[array.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = array.get(i);
			}
		} else {
			values = tree.isJsonNull() ? new Object[0] : new Object[] { tree };
		}
		List<MethodValueMeta> result = new ArrayList<MethodValueMeta>();
		if (list != null) {
			for (MethodMeta meta : list) {
				try {
					Object[] args = valueMap != null ? matchMap(meta.getMethod(), valueMap, true) : matchObjs(meta.getMethod(), values, true);
					result.add(new MethodValueMeta(meta, args));
				} catch (Exception e) {
					// 参数不匹配
				}
			}
		}
		return result;
	}

	/**
	 * 在本节点调用服务方法，参数按位置
	 */
	public static Object callMethodObjs(String rpcName, String methodName, boolean isHttpCall, Object[] values) throws CustomException {
		return call(rpcName, methodName, findMethodObjs(rpcName, methodName, findMethod(rpcName, methodName, isHttpCall), values));
	}

	/**
	 * 在本节点调用服务方法，参数按参数名
	 */
	public static Object callMethodMap(String rpcName, String methodName, boolean isHttpCall, Map<String, Object> valueMap) throws CustomException {
		return call(rpcName, methodName, findMethodMap(rpcName, methodName, findMethod(rpcName, methodName, isHttpCall), valueMap));
	}

	/**
	 * 在本节点调用服务方法，参数为JSON
	 */
	public static Object callMethodJson(String rpcName, String methodName, boolean isHttpCall, String json) throws CustomException {
		return call(rpcName, methodName, findMethodJson(rpcName, methodName, findMethod(rpcName, methodName, isHttpCall), json));
	}

	private static List<MethodMeta> findMethod(String rpcName, String methodName, boolean isHttpCall) throws CustomException {
		List<MethodMeta> list = findMethodBefore(null, rpcName, methodName, isHttpCall);
		if (list == null) {
			throw new CustomException("30009", "服务【" + rpcName + "】的方法【" + methodName + "】不存在或者被禁用");
		}
		return list;
	}

	private static Object call(String rpcName, String methodName, List<MethodValueMeta> metas) throws CustomException {
		if (metas.size() != 1) {
			throw new CustomException("30027", "服务【" + rpcName + "】的方法【" + methodName + "】" + (metas.isEmpty() ? "没有与参数匹配的方法" : "有多个与参数匹配的方法"));
		}
		MethodValueMeta meta = metas.get(0);
		return meta.call(meta.getValues());
	}

	/**
	 * 按位置转换参数值，可变参数的多余值装入数组；缺少的值只允许@RpcParam(canNull = true)的参数
	 */
	private static Object[] matchObjs(Method method, Object[] values, boolean json) {
		Type[] types = method.getGenericParameterTypes();
		int count = types.length;
		Object[] args = new Object[count];
		int fixed = count;
		if (method.isVarArgs()) {
			Object last = values.length == count ? values[count - 1] : null;
			boolean isArray = values.length == count
					&& (json ? last instanceof JsonArray || last instanceof JsonNull : isInstance(last, types[count - 1]));
			if (!isArray) {
				if (values.length < count - 1) {
					throw new IllegalArgumentException();
				}
				Type componentType = types[count - 1] instanceof GenericArrayType
						? ((GenericArrayType) types[count - 1]).getGenericComponentType()
						: ((Class<?>) types[count - 1]).getComponentType();
				Object array = Array.newInstance(rawClass(componentType), values.length - count + 1);
				for (int i = count - 1; i < values.length; i++) {
					Array.set(array, i - count + 1, convert(values[i], componentType, json));
				}
				args[count - 1] = array;
				fixed = count - 1;
			}
		} else if (values.length > count) {
			throw new IllegalArgumentException();
		}
		for (int i = 0; i < fixed; i++) {
			if (i < values.length) {
				args[i] = convert(values[i], types[i], json);
			} else {
				args[i] = missing(method, i);
			}
		}
		return args;
	}

	/**
	 * 按参数名转换参数值
	 */
	private static Object[] matchMap(Method method, Map<String, Object> valueMap, boolean json) {
		Type[] types = method.getGenericParameterTypes();
		Parameter[] parameters = method.getParameters();
		Object[] args = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			Object value = valueMap.get(parameters[i].getName());
			if (value == null || value instanceof JsonNull) {
				args[i] = missing(method, i);
			} else {
				args[i] = convert(value, types[i], json);
			}
		}
		return args;
	}

	/**
	 * 没有值的参数：只有@RpcParam(canNull = true)的非基本类型参数可以为null
	 */
	private static Object missing(Method method, int i) {
		RpcParam rpcParam = method.getParameters()[i].getAnnotation(RpcParam.class);
		if (rpcParam == null || !rpcParam.canNull() || method.getParameterTypes()[i].isPrimitive()) {
			throw new IllegalArgumentException();
		}
		return null;
	}

	/**
	 * 值转为参数类型：已是该类型时原样使用，否则经gson转换（JSON值总是经gson转换）
	 */
	private static Object convert(Object value, Type type, boolean json) {
		Class<?> raw = rawClass(type);
		if (value == null || value instanceof JsonNull) {
			if (raw.isPrimitive()) {
				throw new IllegalArgumentException();
			}
			return null;
		}
		if (!json && isInstance(value, type)) {
			return value;
		}
		JsonElement tree = value instanceof JsonElement ? (JsonElement) value : gson.toJsonTree(value);
		Object result = gson.fromJson(tree, type);
		if (result == null && raw.isPrimitive()) {
			throw new IllegalArgumentException();
		}
		return result;
	}

	/**
	 * 值是否可直接作为该类型的参数（集合、Map的元素也须符合泛型参数）
	 */
	private static boolean isInstance(Object value, Type type) {
		if (value == null) {
			return true;
		}
		Class<?> raw = rawClass(type);
		if (raw.isPrimitive()) {
			// 基本类型的包装类
			raw = Array.get(Array.newInstance(raw, 1), 0).getClass();
		}
		if (!raw.isInstance(value)) {
			return false;
		}
		if (type instanceof ParameterizedType) {
			Type[] args = ((ParameterizedType) type).getActualTypeArguments();
			if (value instanceof Collection && args.length == 1) {
				for (Object o : (Collection<?>) value) {
					if (!isInstance(o, args[0])) {
						return false;
					}
				}
			} else if (value instanceof Map && args.length == 2) {
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
					if (!isInstance(entry.getKey(), args[0]) || !isInstance(entry.getValue(), args[1])) {
						return false;
					}
				}
			}
		} else if (type instanceof GenericArrayType) {
			for (Object o : (Object[]) value) {
				if (!isInstance(o, ((GenericArrayType) type).getGenericComponentType())) {
					return false;
				}
			}
		}
		return true;
	}

	private static Class<?> rawClass(Type type) {
		if (type instanceof Class) {
			return (Class<?>) type;
		}
		if (type instanceof ParameterizedType) {
			return (Class<?>) ((ParameterizedType) type).getRawType();
		}
		if (type instanceof GenericArrayType) {
			return Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
		}
		if (type instanceof WildcardType) {
			return rawClass(((WildcardType) type).getUpperBounds()[0]);
		}
		if (type instanceof TypeVariable) {
			return rawClass(((TypeVariable<?>) type).getBounds()[0]);
		}
		return Object.class;
	}

	/**
	 * 类路径：java.class.path、上下文类加载器（及其父加载器）的URL，以及jar清单中的Class-Path
	 */
	private static Set<File> getClassPath(ClassLoader loader) {
		Set<File> files = new LinkedHashSet<File>();
		for (String path : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
			if (!path.isEmpty()) {
				addClassPath(files, new File(path));
			}
		}
		for (ClassLoader l = loader; l != null; l = l.getParent()) {
			if (l instanceof URLClassLoader) {
				for (URL url : ((URLClassLoader) l).getURLs()) {
					addClassPath(files, url);
				}
			}
		}
		return files;
	}

	private static void addClassPath(Set<File> files, URL url) {
		try {
			if ("file".equals(url.getProtocol())) {
				addClassPath(files, new File(url.toURI()));
			}
		} catch (Exception e) {
			// 无效的路径跳过
		}
	}

	private static void addClassPath(Set<File> files, File file) {
		file = file.getAbsoluteFile();
		if (!file.exists() || !files.add(file) || !file.isFile()) {
			return;
		}
		try (JarFile jar = new JarFile(file)) {
			Manifest manifest = jar.getManifest();
			String classPath = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
			if (classPath != null && !classPath.trim().isEmpty()) {
				for (String path : classPath.trim().split("\\s+")) {
					addClassPath(files, new URL(file.toURI().toURL(), path));
				}
			}
		} catch (IOException e) {
			// 不是jar文件
		}
	}

	/**
	 * 目录中含有@RpcClass描述符的class文件
	 */
	private static void scanDirectory(final Path dir, final Set<String> classNames) throws IOException {
		try (Stream<Path> paths = Files.walk(dir)) {
			paths.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
				try {
					if (contains(Files.readAllBytes(p), RPC_CLASS_DESC)) {
						String name = dir.relativize(p).toString();
						classNames.add(name.substring(0, name.length() - ".class".length()).replace(File.separatorChar, '.'));
					}
				} catch (IOException e) {
					// 不能读取的文件跳过
				}
			});
		}
	}

	/**
	 * jar中含有@RpcClass描述符的class文件
	 */
	private static void scanJar(File file, Set<String> classNames) throws IOException {
		try (JarFile jar = new JarFile(file)) {
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				String name = entry.getName();
				if (entry.isDirectory() || !name.endsWith(".class") || name.startsWith("META-INF/")) {
					continue;
				}
				try (InputStream in = jar.getInputStream(entry)) {
					if (contains(in.readAllBytes(), RPC_CLASS_DESC)) {
						classNames.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
					}
				}
			}
		}
	}

	private static boolean contains(byte[] bytes, byte[] target) {
		outer: for (int i = 0, last = bytes.length - target.length; i <= last; i++) {
			for (int j = 0; j < target.length; j++) {
				if (bytes[i + j] != target[j]) {
					continue outer;
				}
			}
			return true;
		}
		return false;
	}
}
