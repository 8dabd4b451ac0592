/*
 * Supplies the localized texts of a resource-plan run: step names for its progress log, messages,
 * count formats and ErrorCodes. Each method loads its text by a fixed resource key within one
 * project. The Chinese string is the default text used when no translation exists for the key.
 */
package kd.mmc.mrp.res;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 资源计划运算的步骤名、提示和错误
 */
public class RESErrorMessageUtil {

	/**
	 * Resource project under which every key of this class is looked up.
	 */
	private static final String PROJECT = "mmc-mrp-mservice";

	public static String getStepStartName() {
		return ResManager.loadKDString("资源计划（计划组）运算开始", "RESErrorMessageUtil_0", PROJECT);
	}

	public static String getStepPGStartName() {
		return ResManager.loadKDString("资源计划运算开始", "RESErrorMessageUtil_1", PROJECT);
	}

	public static String getstep1() {
		return ResManager.loadKDString("获取计划组需求数据", "RESErrorMessageUtil_2", PROJECT);
	}

	public static String getstep2() {
		return ResManager.loadKDString("获取计划组供给数据", "RESErrorMessageUtil_3", PROJECT);
	}

	public static String getstep3() {
		return ResManager.loadKDString("生成设备及工装需求计划", "RESErrorMessageUtil_4", PROJECT);
	}

	public static String getstep4() {
		return ResManager.loadKDString("获取需求数据", "RESErrorMessageUtil_5", PROJECT);
	}

	public static String getstep5() {
		return ResManager.loadKDString("获取供给数据", "RESErrorMessageUtil_6", PROJECT);
	}

	public static String getstep6() {
		return ResManager.loadKDString("生成资源计划结果", "RESErrorMessageUtil_7", PROJECT);
	}

	/**
	 * Each call builds a new ErrorCode that pairs a fixed code with the localized message.
	 */
	public static ErrorCode getSchemeNoExists() {
		return new ErrorCode("RES_SCHEME_NOT_EXISTS",
				ResManager.loadKDString("资源计划方案不存在。", "RESErrorMessageUtil_8", PROJECT));
	}

	public static ErrorCode getSchemeNoAudit() {
		return new ErrorCode("RES_SCHEME_NOT_AUDITED",
				ResManager.loadKDString("资源计划方案未审核或未启用。", "RESErrorMessageUtil_9", PROJECT));
	}

	public static String getbilltypeError() {
		return ResManager.loadKDString("设备需求计划没有缺省单据类型。", "RESErrorMessageUtil_10", PROJECT);
	}

	public static String getToolbilltypeError() {
		return ResManager.loadKDString("工装需求计划没有缺省单据类型。", "RESErrorMessageUtil_11", PROJECT);
	}

	/**
	 * 格式串，参数为单据数
	 */
	public static String getbillCount() {
		// The text holds a %s placeholder, so the caller must fill in the bill count, for example
		// with String.format.
		return ResManager.loadKDString("生成设备需求计划%s张", "RESErrorMessageUtil_12", PROJECT);
	}

	public static String gettzbillCount() {
		return ResManager.loadKDString("生成设备需求调整计划%s张", "RESErrorMessageUtil_13", PROJECT);
	}

	public static String gettoolbillCount() {
		return ResManager.loadKDString("生成工装需求计划%s张", "RESErrorMessageUtil_14", PROJECT);
	}

	/**
	 * 来源类型：1 专项，2 标准，3 其他需求计划；其余原样返回
	 */
	public static String getEqSourceType(String sourceType) {
		// Literal-first equals keeps a null sourceType from throwing; null and any unlisted code
		// are returned unchanged.
		if ("1".equals(sourceType)) {
			return ResManager.loadKDString("专项", "RESErrorMessageUtil_15", PROJECT);
		} else if ("2".equals(sourceType)) {
			return ResManager.loadKDString("标准", "RESErrorMessageUtil_16", PROJECT);
		} else if ("3".equals(sourceType)) {
			return ResManager.loadKDString("其他需求计划", "RESErrorMessageUtil_17", PROJECT);
		}
		return sourceType;
	}
}
