/*
 * Turns a serialized string back into an object of the given class through DataTranslator. Null or
 * empty input returns null without calling it.
 */
package kd.mmc.mrp.common.util;

import kd.mmc.mrp.integrate.DataTranslator;

/**
 * 可序列化对象的字符串形式：Java 序列化后的 Base64 文本
 */
public class SerializableUtils {

	public static <T> T fromSerializedString(String value, Class<T> clazz) {
		return value == null || value.isEmpty() ? null : new DataTranslator().deserialize(value, clazz);
	}
}
