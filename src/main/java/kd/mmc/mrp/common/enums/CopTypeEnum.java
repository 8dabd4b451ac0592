package kd.mmc.mrp.common.enums;

/**
 * BOM 的联副产品类型；不是联副产品的 BOM 没有类型
 */
public enum CopTypeEnum {
	// 联产品
	JOINT_PRODUCT("1"),
	// 副产品
	BY_PRODUCT("2");

	private final String value;

	CopTypeEnum(String value) {
		this.value = value;
	}

	/**
	 * 未知值（含 null、空串）返回 null
	 */
	public static CopTypeEnum fromValue(String value) {
		for (CopTypeEnum type : values()) {
			// The comparison is exact, so a padded code such as " 1" matches nothing.
			if (type.value.equals(value)) {
				return type;
			}
		}
		return null;
	}
}
