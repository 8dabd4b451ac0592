// Stand-in for the push report of one source bill: its id, number and whether all of it converted
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
	private final Object billId;
	private final String billNo;
	private final String failure;

	public SourceBillReport(Object billId, String billNo, String failure) {
		this.billId = billId;
		this.billNo = billNo;
		this.failure = failure;
	}

	public Object getBillId() {
		return billId;
	}

	public boolean isFullSuccess() {
		return failure == null;
	}

	public String getRowInfo() {
		return billNo;
	}

	public String buildSummary() {
		return failure == null ? "" : failure;
	}
}
