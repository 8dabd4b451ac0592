/*
 * Small helpers for null and zero checks on text values and on fields of possibly null objects.
 */
package kd.mmc.mrp.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 取值和判空的小工具
 */
public class DynamicObjDataUtil {

	/**
	 * null、空白、"null" 以及数值为 0 的字符串都算空，例如 "0"、"0.0"
	 */
	public static boolean isNullStringOr0Long(String value) {
		if (value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value.trim())) {
			return true;
		}
		try {
			// The comparison is numeric through BigDecimal, so "0.00" and "-0" count as empty
			// while "0.01" does not. Non-numeric text such as "abc" returns false.
			return new BigDecimal(value.trim()).signum() == 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * 对象为空时返回 null
	 */
	public static String getDynamicObjectStringData(DynamicObject obj, String field) {
		return obj == null ? null : obj.getString(field);
	}
}
