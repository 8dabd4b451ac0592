package kd.mmc.mrp.framework.fomula.enums;

/**
 * 连接符类型
 *
 */
public enum ConnectType {
    //and
	AND,
    //or
	OR
}
