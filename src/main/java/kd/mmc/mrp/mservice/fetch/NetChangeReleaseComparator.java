/*
 * Orders DynamicObjects by where their bill and entry ids first appear among the source ids of a
 * BFRow list, so the object matched by an earlier row sorts first. The key fields are named at
 * construction, and a non-positive entry id falls back to the bill id on both sides.
 */
package kd.mmc.mrp.mservice.fetch;

import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;

public class NetChangeReleaseComparator implements Comparator<DynamicObject> {
    private final List<BFRow> bfRows;
    private final String billKey;
    private final String billEntryKey;
    public NetChangeReleaseComparator(List<BFRow> bfRows, String billKey,String billEntryKey){
        this.bfRows = bfRows;
        this.billKey = billKey;
        this.billEntryKey = billEntryKey;
    }

    @Override
    public int compare(DynamicObject o1, DynamicObject o2) {
        Long bal_id1 = o1.getLong(billKey);
        Long bal_entryid1 = o1.getLong(billEntryKey);
        if(bal_entryid1 <= 0)
            bal_entryid1 = bal_id1;
        Long bal_id2 = o2.getLong(billKey);
        Long bal_entryid2 = o2.getLong(billEntryKey);
        if(bal_entryid2 <= 0)
            bal_entryid2 = bal_id2;

        // Rows are scanned in order and o1 is tested before o2, so if both match the same row o1
        // wins with -1; if neither appears, they compare equal.
        for (BFRow rfRow : bfRows) {
            BFRowId sid = rfRow.getSId();
            Long billId = sid.getBillId();
            Long entryId = sid.getEntryId();
            if(entryId == null || entryId <= 0)
                entryId=billId;
            if(bal_id1.equals(billId) && bal_entryid1.equals(entryId))
                return -1;
            if(bal_id2.equals(billId) && bal_entryid2.equals(entryId))
                return 1;
        }
        return 0;

    }
}
