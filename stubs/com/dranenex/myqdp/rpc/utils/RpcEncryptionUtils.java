/*
 * 代替 dranenex 的 myqdp 库中的 RpcEncryptionUtils（stubs/ 下的替代实现，仅包含本项目调用的成员）
 */
package com.dranenex.myqdp.rpc.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 用户密钥编码
 */
public class RpcEncryptionUtils {

	/**
	 * 单向编码（SHA-256，小写十六进制），各节点结果相同；null返回null
	 */
	public static String enc(String key) {
		if (key == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
