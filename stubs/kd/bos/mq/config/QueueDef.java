// Stand-in for the platform queue definition: app, name and consumers of a queue.
package kd.bos.mq.config;

import java.util.ArrayList;
import java.util.List;

public class QueueDef {
	private String appid;
	private String name;
	private List<ConsumerDef> consumers = new ArrayList<>();

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<ConsumerDef> getConsumers() {
		return consumers;
	}

	public void setConsumers(List<ConsumerDef> consumers) {
		this.consumers = consumers;
	}
}
