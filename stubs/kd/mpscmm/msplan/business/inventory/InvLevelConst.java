// Stand-in for the inventory level constants: plan types of an inventory level entry (values of the material plan mode)
package kd.mpscmm.msplan.business.inventory;

public class InvLevelConst {
	public enum PlanType {
		REORDER("A"), MAXMIN("E");

		private final String value;

		PlanType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		public static PlanType of(String value) {
			return MAXMIN.value.equals(value) ? MAXMIN : REORDER;
		}
	}
}
