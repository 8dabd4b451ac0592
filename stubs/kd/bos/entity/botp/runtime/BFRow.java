// Stand-in for a bill-flow link row: a target row (id) and the source row (sId) it was converted from
package kd.bos.entity.botp.runtime;

public class BFRow {
	private final BFRowId id;
	private final BFRowId sId;

	public BFRow(BFRowId id, BFRowId sId) {
		this.id = id;
		this.sId = sId;
	}

	public BFRowId getId() {
		return id;
	}

	public BFRowId getSId() {
		return sId;
	}
}
