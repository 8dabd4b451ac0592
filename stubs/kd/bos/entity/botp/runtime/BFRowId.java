// Stand-in for the bill-flow row id: one row of a bill (main table id, bill id, table id, entry id) in a conversion link
package kd.bos.entity.botp.runtime;

public class BFRowId {
	private final Long mainTableId;
	private final Long billId;
	private final Long tableId;
	private final Long entryId;

	public BFRowId(Long mainTableId, Long billId, Long tableId, Long entryId) {
		this.mainTableId = mainTableId;
		this.billId = billId;
		this.tableId = tableId;
		this.entryId = entryId;
	}

	public Long getMainTableId() {
		return mainTableId;
	}

	public Long getBillId() {
		return billId;
	}

	public Long getTableId() {
		return tableId;
	}

	public Long getEntryId() {
		return entryId;
	}
}
