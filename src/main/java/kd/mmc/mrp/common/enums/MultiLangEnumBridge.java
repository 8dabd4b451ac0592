/*
 * Holds a default text together with its resource key and resource project. The localized text is
 * resolved only when loadKDString is called, so a serialized instance yields the current language
 * at the time of reading.
 */
package kd.mmc.mrp.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举的多语言文本：保存文本、资源键和资源工程，取用时再按当前语言加载
 */
public class MultiLangEnumBridge implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String description;
	private final String resourceID;
	private final String systemType;

	public MultiLangEnumBridge(String description, String resourceID, String systemType) {
		this.description = description;
		this.resourceID = resourceID;
		this.systemType = systemType;
	}

	public String loadKDString() {
		// The text is loaded with no format arguments, so any placeholders in the text stay
		// unfilled.
		return ResManager.loadKDString(description, resourceID, systemType, new Object[0]);
	}
}
