/*
 * Keeps an in-memory table of row arrays in a GridData, plus per-column indexes (ColumnDatas keyed
 * by upper-case label) that map cell values to row positions. The bulk fill maps source column
 * names through fieldsMap and colIdx into arrays sized by colIdx. Subclass hooks then default,
 * filter, complete and split each row, and required columns are checked before surviving rows are
 * appended and indexed. The single-row fill variants append arrays already laid out by colIdx,
 * while updateValue and applyColValues change cells and keep indexes in step through
 * updateIndexValue. getCol hands out an index copy carrying the row filter that setFilter stored
 * in MultiThreadCacheManager under filterKeyName.
 */
package kd.mmc.mrp.model.table.res;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MultiThreadCacheManager;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.GridData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;

public abstract class AbstractResModelDataTable implements Serializable {

  private static final Log logger = LogFactory.getLog(AbstractResModelDataTable.class);

  private static final long serialVersionUID = 1L;

  /**
   * Backs useBufferData so equal cell values can share one instance; it is transient, so after
   * deserialization it is null until useBufferData recreates it.
   */
  private transient WeakHashMap<Object, Object> ValueBuffer = new WeakHashMap<>(5000);

  /**
   * Keys are upper-cased by the constructor and addIndexCol, and fill looks them up in colIdx, so
   * colIdx labels must use the same case.
   */
  protected HashMap<String, ColumnDatas> index = new HashMap<>();

  protected GridData srcDatas;

  protected Map<String, Integer> colIdx = new HashMap<>();

  /**
   * 源数据字段名到表格列标识列表的映射
   */
  private HashMap<String, ArrayList<String>> fieldsMap = new HashMap<>();

  /**
   * 记录不可为空的字段
   */
  private Map<String, Class<?>> notNullableColMap = new HashMap<>();

  private HashSet<String> srcDataKeys = new HashSet<>();

  protected transient CalEnv runParam;

  protected MultiThreadCacheKey filterKeyName = MultiThreadCacheKey.KEY_COMMON_FILTER;

  protected AbstractResModelDataTable() {
    this.srcDatas = new GridData("MEM-ONLY");
  }

  protected AbstractResModelDataTable(CalEnv runParam, Set<String> indexCols) {
    this.srcDatas = new GridData((IMRPEnvProvider) runParam);
    for (String colLabel : indexCols) {
      this.index.put(colLabel.toUpperCase(), new ColumnDatas());
    }
    this.runParam = runParam;
  }

  public GridData getSrcDatas() {
    return this.srcDatas;
  }

  public void setSrcDatas(GridData srcDatas) {
    this.srcDatas = srcDatas;
  }

  public Map<String, Integer> getColIdx() {
    return this.colIdx;
  }

  public void setColIdx(Map<String, Integer> colIdx) {
    this.colIdx = colIdx;
  }

  public HashMap<String, ArrayList<String>> getFieldsMap() {
    return this.fieldsMap;
  }

  public void setFieldsMap(HashMap<String, ArrayList<String>> fieldsMap) {
    this.fieldsMap = fieldsMap;
  }

  public Map<String, Class<?>> getNotNullableColMap() {
    return this.notNullableColMap;
  }

  public void setNotNullableColMap(Map<String, Class<?>> notNullableColMap) {
    this.notNullableColMap = notNullableColMap;
  }

  public HashSet<String> getSrcDataKeys() {
    return this.srcDataKeys;
  }

  public void setSrcDataKeys(HashSet<String> srcDataKeys) {
    this.srcDataKeys = srcDataKeys;
  }

  /**
   * Returns the instance first stored for an equal value; for example, two separate but equal
   * strings passed in turn both come back as the first one.
   */
  public <T> T useBufferData(T data) {
    if (data == null) {
      return null;
    }
    if (this.ValueBuffer == null) {
      this.ValueBuffer = new WeakHashMap<>(5000);
    }
    Object old = this.ValueBuffer.computeIfAbsent(data, k -> data);
    return (T) old;
  }

  /*
   * 装数据的过程中，源表的一行可能会裂成多行（见splitRow）
   */
  public StringBuilder fill(List<String> cols, List<Object[]> rows, String modelId,
      String resDataId, String resDataName, String modelName) {

    // Index entries record positions after any rows already held, so repeated fills append without
    // clashing.
    int rowIdx = this.srcDatas.getDatas().size();
    StringBuilder message = new StringBuilder();
    if (rows == null || rows.isEmpty()) {
      return message;
    }
    for (Iterator<Object[]> iter = rows.iterator(); iter.hasNext(); ) {

      Object[] next = iter.next();
      // Labels that receive no source value stay null in this array.
      Object[] row = new Object[colIdx.size()];

      for (int i = 0; i < cols.size(); i++) {
        // Source names are upper-cased before lookup; a name without a fieldsMap entry is used as
        // its own label if colIdx knows it, otherwise its value is dropped.
        String colName = cols.get(i).toUpperCase();
        ArrayList<String> colLabels = fieldsMap.get(colName);
        Object cellValue = next[i];
        if (colLabels == null) {
          if (colIdx.get(colName) == null) {
            continue;
          }
          colLabels = new ArrayList<>();
          colLabels.add(colName);
        }
        // One source field can feed several labels; labels missing from colIdx only produce a
        // warning.
        for (String colLabel : colLabels) {
          if (colIdx.get(colLabel) == null) {
            // 列标识不存在时记录警告并跳过
            String name = getAlias4Name(colLabel);
            String msg = String
                .format(ResManager.loadKDString(
                    "由于实体字段%1$s被调整或者删除,请重新维护实体字段映射[%2$s]数据中字段映射信息配置的字段标识为%3$s的数据。",
                    "AbstractResModelDataTable_0", "mmc-mrp-mservice",
                    new Object[0]), name, modelName, colLabel);
            logger.warn(
                String.format("ctxid: %s, mrprunner-AbstractResModelDataTable-fill-error,message:%s",
                    runParam.getMRPContextId(), msg));
            continue;
          }
          row[colIdx.get(colLabel)] = useBufferData(cellValue);
        }
      }

      // A false result from setDefaultData drops the row without adding anything to the returned
      // message.
      boolean isValidDate = AbstractResModelDataTable.this.setDefaultData(row);
      if (!isValidDate) {
        continue;
      }

      // 校验非空字段，若行数据非空字段为空值，则输出提示信息，丢弃该条数据
      for (Map.Entry<String, Class<?>> entry : notNullableColMap.entrySet()) {
        String notNullCol = entry.getKey();
        Class<?> colClass = entry.getValue();
        Integer idx = colIdx.get(notNullCol);
        // A required column passes only if colIdx knows it and its value is non-empty by isNull,
        // or the subclass waives the check. A required label missing from colIdx therefore always
        // rejects the row.
        if (idx != null && (!isNull(row[idx], colClass) || isIgnoreNullValue(notNullCol, row))) {
          continue;
        }
        // 提示日志
        String logo = getLogo(row);
        // The row's logo is written once, at the first failing column, because isValidDate turns
        // false right after. Two failing columns A and B give logo then "[A]\r\n[B]\r\n".
        if (isValidDate && logo != null) {
          message.append(logo);
        }
        isValidDate = false;
        // 提示信息冗余内容
        String name = getAlias4Name(notNullCol);
        message.append('[').append(name).append(']').append("\r\n");
      }

      // The four-argument isValidDate is the subclass's row-level filter, applied only after the
      // required-column check.
      if (isValidDate && this.isValidDate(runParam, row, modelId, resDataId)) {
        // 补充必备字段的值
        AbstractResModelDataTable.this.afterFillRow(row, modelId, resDataName, resDataId);
        // 可能出现一行会裂变成多行的情况
        Object[][] splits = AbstractResModelDataTable.this.splitRow(row);
        for (int j = 0; j < splits.length; j++) {
          row = splits[j];
          // 对每个对象再补充一次，因为一行裂成多行后，每行的数组不同了
          AbstractResModelDataTable.this.afterFillRow(row, modelId, resDataName, resDataId);

          for (Map.Entry<String, ColumnDatas> entry : this.index.entrySet()) {
            Integer idx = colIdx.get(entry.getKey());
            if (idx == null) {
              continue;
            }
            Object v = row[idx];
            // 非Comparable的值转为字符串后再放入索引
            if (v != null && !(v instanceof Comparable)) {
              v = v.toString();
            }
            this.index.get(entry.getKey()).put((Comparable<Object>) v, rowIdx);
          }
          // rowIdx advances per split piece, keeping index positions equal to list positions.
          rowIdx++;
          this.srcDatas.getDatas().add(row);
        }
      }
    }
    return message;
  }

  // 是否忽略非空值校验
  protected boolean isIgnoreNullValue(String notNullCol, Object[] row) {
    /******* 子类可重写 *******/
    return false;
  }

  protected boolean setDefaultData(Object[] rowData) {
    /*******
     * do nothing子类可扩展
     *******/
    return true;
  }

  public abstract String getLogo(Object[] row);

  public abstract String getAlias4Name(String colLabel);

  /**
   * A Long column counts as empty when its value converts (defaulting to 0) to zero or less, e.g.
   * -1. A String column counts as empty when it is blank after trim, e.g. "  ".
   */
  private boolean isNull(Object cll, Class<?> colClass) {
    if (cll == null) {
      return true;
    }
    if (colClass == Long.class
        && (Long) MRPUtil.convert(cll, Long.valueOf(0L)) <= 0L) {
      return true;
    }
    if (colClass == String.class && ((String) MRPUtil.convert(cll, "")).trim().isEmpty()) {
      return true;
    }
    return false;
  }

  /**
   * colVals is keyed by row position. A value is only written into cells that are null or numeric
   * zero by intValue, so 0.4 also counts as zero, and null replacements are ignored.
   */
  public void applyColValues(Map<Integer, Map<String, Object>> colVals) {
    for (int i = 0; i < size(); i++) {
      Map<String, Object> ext = colVals.get(i);
      if (ext != null) {
        for (Map.Entry<String, Object> entry : ext.entrySet()) {
          Integer col = colIdx.get(entry.getKey());
          if (col == null) {
            continue;
          }
          Object attr = ext.get(entry.getKey());
          if (col != null) {
            Object oldVal = this.srcDatas.getDatas().get(i)[col];
            if (oldVal == null || (oldVal instanceof Number && ((Number) oldVal).intValue() == 0)) {
              if (attr != null) {
                this.srcDatas.getDatas().get(i)[col] = attr;
                // The index of that label, if any, moves the row from the old value to the new.
                updateIndexValue(entry.getKey(), i, oldVal);
              }
            }

          }
        }
      }
    }
  }

  /**
   * Uses the RowData values as a ready-made row laid out by colIdx.
   */
  public int fill(RowData data) {
    Object[] row = data.getValues();
    return fill(row);
  }

  /**
   * Only labels present in both colIdx and index are indexed, with the same string conversion as
   * the bulk fill. Returns the new row's position.
   */
  public int fill(Object[] row) {
    int rowIdx = this.srcDatas.getDatas().size();
    for (Map.Entry<String, Integer> entry : this.colIdx.entrySet()) {
      if(index.containsKey(entry.getKey())) {
        Object v = row[colIdx.get(entry.getKey())];
        if (v != null && !(v instanceof Comparable)) {
          v = v.toString();
        }
        this.index.get(entry.getKey()).put((Comparable<Object>) v, rowIdx);
      }
    }
    this.srcDatas.getDatas().add(row);
    return this.srcDatas.getDatas().size() - 1;
  }

  /**
   * Rows added here are absent from every index, so getCol never reports them.
   */
  public int fillNoIndex(RowData data) {
    Object[] row = data.getValues();
    this.srcDatas.getDatas().add(row);
    return this.srcDatas.getDatas().size() - 1;
  }

  /**
   * Positions come back in input order; a null array gives an empty result.
   */
  public int[] fill(RowData[] datas) {
    if (datas == null) {
      return new int[0];
    }
    int[] ret = new int[datas.length];
    for (int i = 0; i < datas.length; i++) {
      ret[i] = fill(datas[i]);
    }
    return ret;
  }

  /**
   * Unlike addIndexCol, the label is stored as given, without upper-casing.
   */
  public void clearIndex(String colLabel) {
    this.index.put(colLabel, new ColumnDatas());

  }

  /**
   * Returns early when the old value equals the new one; a null old value always leads to a write
   * and an index update.
   */
  public void updateValue(String colLabel, Integer rowIdx, Object newVal) {
    Integer col = colIdx.get(colLabel);
    Object old = this.srcDatas.getDatas().get(rowIdx)[col];
    if (old != null && old.equals(newVal)) {
      return;
    }
    this.srcDatas.getDatas().get(rowIdx)[col] = newVal;
    this.updateIndexValue(colLabel, rowIdx, old);
  }

  /**
   * Moves the row from its old value's entry to the entry for the value now in the cell; labels
   * without an index are left alone.
   */
  public void updateIndexValue(String colLabel, Integer rowIdx, Object old) {
    Integer col = colIdx.get(colLabel);
    ColumnDatas column = this.index.get(colLabel);
    if (column != null) {
      column.remove(old, rowIdx);
      column.put((Comparable<Object>) this.srcDatas.getDatas().get(rowIdx)[col], rowIdx);
    }
  }

  /**
   * 表格结构编译后，给其加一些必备字段的值
   */
  protected abstract void afterFillRow(Object[] row, String modelId, String resDataName,
      String resDataId);

  /*
   * 根据需要重写该方法，看是否需要给源表行，裂变成多行，默认返回一行 这个方法是给子类使用的
   */
  protected Object[][] splitRow(Object[] row) {
    // By default a row is not split.
    return new Object[][]{row};
  }

  /*
   * 这个方法是行级别的屏蔽，该方法空实现 不屏蔽
   */
  protected boolean isValidDate(CalEnv runParam, Object[] rowData) {
    // Delegates with empty model and data ids, so overriding the four-argument form covers both.
    return isValidDate(runParam, rowData, "", "");
  }

  protected boolean isValidDate(CalEnv runParam, Object[] rowData, String modelId,
      String resDataId) {
    return true;
  }

  public abstract RowData fetchRow(int rowIdx);

  public abstract List<? extends RowData> fetchRow(Collection<Integer> rowIdxs);

  /**
   * Unknown labels give null instead of failing.
   */
  public Object getValue(String colLabel, int rowIdx) {
    Integer idx = colIdx.get(colLabel);
    if (idx == null) {
      return null;
    }
    return this.srcDatas.getDatas().get(rowIdx)[idx];
  }

  public Integer size() {
    return this.srcDatas.getDatas().size();
  }

  /**
   * The filter lives in MultiThreadCacheManager under filterKeyName, not in this object.
   */
  public synchronized void setFilter(Set<Integer> filter) {
    MultiThreadCacheManager.setCacheData(this.filterKeyName, filter);
  }

  /**
   * Returns a clone so the filter attached to it leaves the shared index untouched.
   */
  public ColumnDatas getCol(String colLabel) {
    ColumnDatas col = this.index.get(colLabel.toUpperCase());
    ColumnDatas ret = col.clone();
    Set<Integer> filter = (Set<Integer>) MultiThreadCacheManager.getCacheData(this.filterKeyName);
    ret.setFilter(filter);
    return ret;
  }
  
  /**
   * Index labels stay registered after the reset, so later fills still index them.
   */
  public void clear() {
    // 清除全部行数据并重置所有索引列
    this.srcDatas.getDatas().clear(); 
    for (String key : this.index.keySet()) {
      this.index.put(key, new ColumnDatas());
    }
  }

  /**
   * Starts an empty index; rows already held are not added to it.
   */
  public void addIndexCol(String colLabel) {
    this.index.put(colLabel.toUpperCase(), new ColumnDatas());
  }
}
