// Stand-in for the platform consumer definition: the class name of a MessageConsumer.
package kd.bos.mq.config;

public class ConsumerDef {
	private String className;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}
}
