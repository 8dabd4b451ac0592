// Stand-in for the platform's serialization helper: JSON (fastjson) to and from objects, Java serialization from Base64, a Jackson mapper
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Base64;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;

public class SerializationUtils {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static <T> T fromJsonString(String json, Class<T> cls) {
		return JSON.parseObject(json, cls);
	}

	public static String toJsonString(Object obj) {
		return JSON.toJSONString(obj);
	}

	public static ObjectMapper getObjectMapper2() {
		return MAPPER;
	}

	public static Object deSerializeFromBase64(String s) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s)))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
