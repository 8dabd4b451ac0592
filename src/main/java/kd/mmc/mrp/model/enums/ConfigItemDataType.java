/*
 * Names the four value types a run configuration item can carry.
 */
package kd.mmc.mrp.model.enums;

/**
 * 运行配置项的取值类型
 */
public enum ConfigItemDataType {
	VT_INT,
	VT_LONG,
	VT_STRING,
	VT_BOOLEAN
}
