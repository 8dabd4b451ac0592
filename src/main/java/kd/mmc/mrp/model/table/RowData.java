/*
 * One row of computation data: a values array read either by position or by column name through a
 * name-to-index map, plus the owning grid, a row index and a ResType. Name lookups go through
 * getValue, so an unknown column reads as null and is skipped on update. Positional access goes
 * straight to the array. Each typed getter returns null for null, returns the value unchanged when
 * it already has the target type, and otherwise passes it to DataType.convertValue.
 */
package kd.mmc.mrp.model.table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mrp.model.enums.ResType;

/**
 * 运算中的一行数据
 */
public class RowData implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Transient, so after deserialization this is null while the columns and values come back.
     */
    protected transient GridData datas;
    protected ResType rowType;
    protected Map<String, Integer> columns;
    protected Object[] values;
    protected Integer rowIdx;

    public RowData(GridData datas, Map<String, Integer> columns, Object[] values, Integer rowIdx, ResType rowType) {
        this.datas = datas;
        this.columns = columns;
        this.values = values;
        this.rowIdx = rowIdx;
        this.rowType = rowType;
    }

    /**
     * Leaves every field null; columns and values must be set before getValue, update or toString
     * are used, or those calls throw NullPointerException.
     */
    public RowData() {

    }

    public Integer getRowIdx() {
        return rowIdx;
    }

    public void setRowIdx(Integer rowIdx) {
        this.rowIdx = rowIdx;
    }

    /**
     * With columns {"qty"→2}, getValue("qty") returns values[2], while getValue("x") returns null,
     * which cannot be told apart from a stored null.
     */
    public Object getValue(String col) {
        if (!columns.containsKey(col)) {
            return null;
        }
        return values[columns.get(col)];
    }

    public Object[] getValues() {
        return values;
    }

    /**
     * An unknown column is skipped without an error. The array is changed in place, so any other
     * row sharing it sees the new value.
     */
    public void update(String col, Object newVal) {
        Integer idx = columns.get(col);
        if (idx == null) {
            return;
        }
        values[idx] = newVal;
    }

    /**
     * There is no bounds check; an index outside the array throws ArrayIndexOutOfBoundsException.
     */
    public void update(Integer idx, Object newVal) {
        values[idx] = newVal;
    }

    @Deprecated
    public Map<String, Object> toMap() {
        return new MapWrapper(columns, values);
    }

    /**
     * Swaps the array reference; the new array must follow the same indexes as the column map, and
     * its length is not checked.
     */
    public void updateAll(Object[] values) {
        this.values = values;
    }

    @Override
    public RowData clone() {
        // Shallow copy: the array is new, but its elements, the column map and the grid are
        // shared, so a mutable element such as a Date is still the same object in both rows.
        return new RowData(datas, columns, values.clone(), rowIdx, rowType);
    }

    public String toString() {
        // Produces text such as "REQUIRE:[qty : 5][date : ...]", in the map's iteration order.
        StringBuilder sb = new StringBuilder();
        sb.append(rowType).append(':');
        for (Map.Entry<String, Integer> entry : columns.entrySet()) {
            sb.append('[').append(entry.getKey()).append(" : ");
            sb.append(values[entry.getValue()]).append(']');
        }
        return sb.toString();
    }

    /**
     * Inverts the column map. When two names share an index, the merge function keeps the first
     * one met: {"a"→0, "b"→0} gives {0→"a"} if "a" is iterated first.
     */
    public Map<Integer, String> getIntToStrCols() {
        Map<Integer, String> collect =
            columns.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey, (a, b) -> a));
        return collect;
    }

    // region get value

    public Object get(String obj) {
        return getValue(obj);
    }

    public Object get(int idx) {
        return values[idx];
    }

    public String getString(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        if (v instanceof String) {
            return (String)v;
        }
        return (String)DataType.convertValue(DataType.StringType, v);
    }

    public String getString(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof String) {
            return (String)v;
        }
        return (String)DataType.convertValue(DataType.StringType, v);
    }

    public Integer getInteger(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        if (v instanceof Integer) {
            return (Integer)v;
        }
        return (Integer)DataType.convertValue(DataType.IntegerType, v);
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof Integer) {
            return (Integer)v;
        }
        return (Integer)DataType.convertValue(DataType.IntegerType, v);
    }

    public Long getLong(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        if (v instanceof Long) {
            return (Long)v;
        }
        return (Long)DataType.convertValue(DataType.LongType, v);
    }

    public Long getLong(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof Long) {
            return (Long)v;
        }
        // Only the name-based variant maps an empty string to 0; getLong(int) sends it to the
        // converter.
        if (v instanceof String && StringUtils.isEmpty(v.toString())) {
            return 0l;
        }
        return (Long)DataType.convertValue(DataType.LongType, v);
    }

    public Boolean getBoolean(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean)v;
        }
        return (Boolean)DataType.convertValue(DataType.BooleanType, v);
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean)v;
        }
        return (Boolean)DataType.convertValue(DataType.BooleanType, v);
    }

    public BigDecimal getBigDecimal(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal)v;
        }
        return (BigDecimal)DataType.convertValue(DataType.BigDecimalType, v);
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal)v;
        }
        return (BigDecimal)DataType.convertValue(DataType.BigDecimalType, v);
    }

    public Double getDouble(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        if (v instanceof Double) {
            return (Double)v;
        }
        return (Double)DataType.convertValue(DataType.DoubleType, v);
    }

    public Double getDouble(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof Double) {
            return (Double)v;
        }
        return (Double)DataType.convertValue(DataType.DoubleType, v);
    }

    public Date getDate(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        // A Timestamp is a Date subclass, so it is returned unchanged here.
        if (v instanceof Date) {
            return (Date)v;
        }
        return (Date)DataType.convertValue(DataType.DateType, v);
    }

    public Date getDate(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return (Date)v;
        }
        // Only the name-based variant reads a Long as epoch milliseconds; getDate(int) sends it to
        // the converter.
        if (v instanceof Long) {
            return new Date((Long)v);
        }
        return (Date)DataType.convertValue(DataType.DateType, v);
    }

    public Timestamp getTimestamp(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        if (v instanceof Timestamp) {
            return (Timestamp)v;
        }
        return (Timestamp)DataType.convertValue(DataType.TimestampType, v);
    }

    public Timestamp getTimestamp(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof Timestamp) {
            return (Timestamp)v;
        }
        return (Timestamp)DataType.convertValue(DataType.TimestampType, v);
    }

    public ResType getRowType() {
        return rowType;
    }
    // endregion get value
}
