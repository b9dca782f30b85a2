/*
 * 代替 dranenex 的 serialize 库中的 SerializationUtil（stubs/ 下的替代实现，仅包含本项目调用的成员，交给protostuff处理）
 */
package com.dranenex.serialize.utils;

import java.io.IOException;

import io.protostuff.GraphIOUtil;
import io.protostuff.Input;
import io.protostuff.LinkedBuffer;
import io.protostuff.Output;
import io.protostuff.Pipe;
import io.protostuff.Schema;
import io.protostuff.WireFormat.FieldType;
import io.protostuff.runtime.DefaultIdStrategy;
import io.protostuff.runtime.Delegate;
import io.protostuff.runtime.RuntimeEnv;
import io.protostuff.runtime.RuntimeSchema;

/**
 * 对象序列化（protostuff，不要求实现Serializable，Object字段按实际类型写入）
 */
public class SerializationUtil {

	static {
		// 数组中的null按位置保留（调用参数可为null）
		System.setProperty("protostuff.runtime.preserve_null_elements", "true");
		// 异常的堆栈按字符串传输（Java 17不允许反射创建StackTraceElement）
		((DefaultIdStrategy) RuntimeEnv.ID_STRATEGY).registerDelegate(new StackTraceDelegate());
	}

	/**
	 * 对象转为字节数组
	 */
	@SuppressWarnings("unchecked")
	public static <T> byte[] serialize(T obj) {
		Schema<T> schema = (Schema<T>) RuntimeSchema.getSchema(obj.getClass());
		LinkedBuffer buffer = LinkedBuffer.allocate(LinkedBuffer.DEFAULT_BUFFER_SIZE);
		try {
			return GraphIOUtil.toByteArray(obj, schema, buffer);
		} finally {
			buffer.clear();
		}
	}

	/**
	 * 字节数组还原为对象
	 */
	public static <T> T deserialize(byte[] data, Class<T> cls) {
		Schema<T> schema = RuntimeSchema.getSchema(cls);
		T obj = schema.newMessage();
		GraphIOUtil.mergeFrom(data, obj, schema);
		return obj;
	}

	private static class StackTraceDelegate implements Delegate<StackTraceElement> {

		public FieldType getFieldType() {
			return FieldType.STRING;
		}

		public Class<?> typeClass() {
			return StackTraceElement.class;
		}

		public void writeTo(Output output, int number, StackTraceElement e, boolean repeated) throws IOException {
			String file = e.getFileName() == null ? "" : e.getFileName();
			output.writeString(number, e.getClassName() + "\n" + e.getMethodName() + "\n" + file + "\n" + e.getLineNumber(), repeated);
		}

		public StackTraceElement readFrom(Input input) throws IOException {
			String[] s = input.readString().split("\n", -1);
			return new StackTraceElement(s[0], s[1], s[2].isEmpty() ? null : s[2], Integer.parseInt(s[3]));
		}

		public void transfer(Pipe pipe, Input input, Output output, int number, boolean repeated) throws IOException {
			input.transferByteRangeTo(output, true, number, repeated);
		}
	}
}
