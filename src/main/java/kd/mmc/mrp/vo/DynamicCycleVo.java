/*
 * Carries a DataBalanceTable.RSMapping together with an int count as one mutable value; the
 * constructor sets both, and the setters may replace either later with no null or range checks.
 */
package kd.mmc.mrp.vo;

import kd.mmc.mrp.model.table.DataBalanceTable;

public class DynamicCycleVo {

    private DataBalanceTable.RSMapping rsMapping;
    private int count;

    public DynamicCycleVo(DataBalanceTable.RSMapping rsMapping, int count) {
        this.rsMapping = rsMapping;
        this.count = count;
    }

    public DataBalanceTable.RSMapping getRsMapping() {
        return rsMapping;
    }

    public void setRsMapping(DataBalanceTable.RSMapping rsMapping) {
        this.rsMapping = rsMapping;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
