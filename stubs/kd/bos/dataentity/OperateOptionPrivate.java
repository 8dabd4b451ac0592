// Stand-in for the platform's operation options held by a plug-in instance
package kd.bos.dataentity;

public class OperateOptionPrivate extends OperateOption {
	private static final long serialVersionUID = 1L;
}
