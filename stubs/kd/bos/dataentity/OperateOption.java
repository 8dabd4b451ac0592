// Stand-in for the platform's operation options: passed along with an operation; none are read in-process
package kd.bos.dataentity;

import java.io.Serializable;

public class OperateOption implements Serializable {
	private static final long serialVersionUID = 1L;

	public static OperateOption create() {
		return new OperateOption();
	}
}
