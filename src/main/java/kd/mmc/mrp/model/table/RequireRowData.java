/*
 * Row typed as ResType.REQUIRE that adds requirement-specific state to RowData: an ordered set of
 * occupy indexes, a flag telling whether the tail difference has been adjusted, a required
 * quantity that includes that tail difference, and a linked BOM row. The constructors share the
 * parent's column map and values array rather than copying them.
 */
package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.model.enums.ResType;

/**
 * 需求行
 */
public class RequireRowData extends RowData {

    private static final long serialVersionUID = 1L;
    /**
     * LinkedHashSet keeps insertion order and drops duplicates; getOccupys hands out the set
     * itself, while getOccupyList returns a list copy.
     */
    private Set<Integer> occupys = new LinkedHashSet<Integer>();

    private boolean isBalanced = false;// 尾数是否已经调整
    private BigDecimal newQrequireQty;// 需求数量(含尾差)
    private RowData bomRow;

    /**
     * Takes the given row's column map and values array as they are, so an update made through
     * either object shows in both.
     */
    public RequireRowData(GridData datas, Integer rowIdx, RowData rowData) {
        this(datas, rowIdx, rowData.columns, rowData.values);
    }

    public RequireRowData(GridData datas, Integer rowIdx, Map<String, Integer> columns, Object[] values) {
        super(datas, columns, values, rowIdx, ResType.REQUIRE);
    }

    public RequireRowData() {
        super();
    }

    public BigDecimal getNewQrequireQty() {
        return newQrequireQty;
    }

    public void setNewQrequireQty(BigDecimal newQrequireQty) {
        this.newQrequireQty = newQrequireQty;
    }

    @Deprecated
    public List<Integer> getOccupyList() {
        return new ArrayList<Integer>(occupys);
    }

    public Set<Integer> getOccupys() {
        return occupys;
    }

    public void setBalanced(boolean isBalanced) {
        this.isBalanced = isBalanced;
    }

    public boolean isBalanced() {
        return isBalanced;
    }

    public RowData getBomRow() {
        return bomRow;
    }

    public void setBomRow(RowData bomRow) {
        this.bomRow = bomRow;
    }

    @Override
    public RequireRowData clone() {
        // Only the values array is copied; the grid and column map are shared. occupys,
        // isBalanced, newQrequireQty and bomRow are not carried over, so the clone starts with an
        // empty set, false, null and null.
        return new RequireRowData(datas, rowIdx, columns, values.clone());
    }

}
