package kd.mmc.mrp.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Base64;

/**
 * 可序列化对象的字符串形式：Java 序列化后的 Base64 文本
 */
public class SerializableUtils {

	public static <T> T fromSerializedString(String value, Class<T> clazz) {
		if (value == null || value.isEmpty()) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(value)))) {
			return clazz.cast(in.readObject());
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
