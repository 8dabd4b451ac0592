package kd.mmc.mrp.pls.model;

/**
 * 类别: whether a scheme row names a material ("A") or, for any other value, a material group.
 */
public enum Category {
	/**
	 * Callers compare getValue() against the row's category string.
	 */
	MATERIAL("A");

	private final String value;

	Category(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
