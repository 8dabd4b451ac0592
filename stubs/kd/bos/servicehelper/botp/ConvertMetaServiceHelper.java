// Stand-in for conversion metadata: rules read from classpath resources botp/<source>-<target>.json (a JSON array of rules), and table ids for (entity, entity key)
package kd.bos.servicehelper.botp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.TableDefine;

public class ConvertMetaServiceHelper {
	private static final Map<Long, TableDefine> TABLES = new ConcurrentHashMap<>();

	public static List<ConvertRuleElement> loadRules(String source, String target) {
		try (InputStream in = ConvertMetaServiceHelper.class.getClassLoader().getResourceAsStream("botp/" + source + "-" + target + ".json")) {
			if (in == null) {
				return new ArrayList<>();
			}
			return JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8), ConvertRuleElement.class);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Table id of an entity's header (key = entity number) or of one of its entries; stable for the same pair. */
	public static Long getTableId(String entityNumber, String entityKey) {
		long id = (((long) entityNumber.hashCode() << 32) | (entityKey.hashCode() & 0xffffffffL)) & Long.MAX_VALUE;
		TABLES.computeIfAbsent(id, k -> new TableDefine(entityNumber, entityKey));
		return id;
	}

	public static TableDefine loadTableDefine(Long tableId) {
		return TABLES.get(tableId);
	}
}
