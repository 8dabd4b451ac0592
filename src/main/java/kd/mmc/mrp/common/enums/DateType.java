/*
 * Time units of the date-set entries, each stored as a one-letter code.
 */
package kd.mmc.mrp.common.enums;

/**
 * 日期集分录的时间单位（mrp_dateset.entryentity.type）
 */
public enum DateType {
	DAY("D"),
	WEEK("W"),
	MONTH("M");

	private final String value;

	DateType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
