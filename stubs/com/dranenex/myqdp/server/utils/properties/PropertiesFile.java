/*
 * 代替 dranenex 的 myqdp 库中的 PropertiesFile（stubs/ 下的替代实现，仅包含本项目调用的成员）
 */
package com.dranenex.myqdp.server.utils.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.dranenex.myqdp.server.utils.exception.CustomException;

/**
 * properties配置文件读取
 */
public class PropertiesFile {

	/**
	 * 读取配置文件（UTF-8）为新的Map：先按文件路径找，找不到再从classpath找
	 */
	public static Map<String, String> properties2Map(String path) throws CustomException {
		if (path == null) {
			throw new CustomException("", "配置文件路径为空！");
		}
		File file = new File(path);
		try (InputStream in = file.isFile() ? new FileInputStream(file)
				: PropertiesFile.class.getClassLoader().getResourceAsStream(path.startsWith("/") ? path.substring(1) : path)) {
			if (in == null) {
				throw new CustomException("", "配置文件【" + path + "】不存在！");
			}
			Properties properties = new Properties();
			properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			Map<String, String> map = new HashMap<String, String>();
			for (String key : properties.stringPropertyNames()) {
				map.put(key, properties.getProperty(key));
			}
			return map;
		} catch (IOException e) {
			throw new CustomException(e);
		}
	}
}
