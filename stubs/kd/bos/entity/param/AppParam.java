// Stand-in for the platform's application parameter key: app id and org
package kd.bos.entity.param;

import java.io.Serializable;

public class AppParam implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String appId;
	private final Long orgId;

	public AppParam(String appId, String orgId) {
		this.appId = appId;
		this.orgId = orgId == null || orgId.isEmpty() ? null : Long.valueOf(orgId);
	}

	public String getAppId() {
		return appId;
	}

	public Long getOrgId() {
		return orgId;
	}
}
