package kd.mmc.mrp.pls.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 排程查询工具
 */
public class QueryUtils {

	/**
	 * Reads two properties ("id,number" style) of the records with the given ids.
	 *
	 * @return one (first property, second property) pair per record
	 */
	public static List<Tuple<Object, Object>> getPropertyValuesForDouble(String entityName, Set<Long> ids, String fields) {
		// fields must hold at least two comma-separated names, or names[1] throws. Names are
		// trimmed before reading, and records come back in query order, not in the order of ids.
		String[] names = fields.split(",");
		List<Tuple<Object, Object>> values = new ArrayList<>(ids.size());
		for (DynamicObject obj : QueryServiceHelper.query(entityName, fields, new QFilter[]{new QFilter("id", "in", ids)})) {
			values.add(new Tuple<>(obj.get(names[0].trim()), obj.get(names[1].trim())));
		}
		return values;
	}
}
