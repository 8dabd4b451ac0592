// Stand-in for the platform's application parameter key: the app id
package kd.bos.entity.param;

import java.io.Serializable;

public class AppParam implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String appId;

	public AppParam(String appId, String orgId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}
}
