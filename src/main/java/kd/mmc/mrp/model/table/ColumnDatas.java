/*
 * Keeps an inverted index for one table column. Each distinct value is normalized by makeKey to a
 * String or Long and mapped in a TreeMap to a bit set of the row ids holding it, so keys can be
 * walked in order and compared in range queries. Null values go to a separate bit set. put and
 * remove maintain the index, and the filter whitelist and removedRows blacklist narrow the results
 * of get and of the supply-free getAsBitSet. The formula form of getAsBitSet drops candidate
 * supply rows whose value differs from the requested one and for which the exclusion formula is
 * true, either serially or in batches on DataMatchUtils.fast_match_pool. lockRows and unLockRows
 * take rows out of their value bit sets and put them back, with lockedRows recording where each
 * row came from.
 */
package kd.mmc.mrp.model.table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.fomula.Expr;
import kd.mmc.mrp.framework.fomula.ExprContext;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.bitset.BitSetFactory;
import kd.mmc.mrp.utils.bitset.IntBitSet;

/**
 * 数据列，存放一列表的数据，含数据和单元格引用。
 */
public class ColumnDatas implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Maps each distinct normalized value to the ids of the rows holding it. Natural key order
     * sorts Strings lexicographically ("10" before "9") and Longs numerically. Keys stay in the
     * map after remove or lockRows empties their bit sets.
     */
    private TreeMap<Comparable<?>, IntBitSet> sortedDatas;
    /**
     * Set by the first non-null put to the class of its normalized key, so it is only ever String
     * or Long. makeKey coerces later values of another class to it.
     */
    private Class<?> valueClazz;
    /**
     * Holds the rows put with a null value; these rows never appear in sortedDatas.
     */
    private IntBitSet nullValueReferences;
    /**
     * Raised on every put, including null values and ids already present, and never lowered by
     * remove; only clone reads it here.
     */
    private int rowCount = 0;
    /**
     * Whitelist: when non-null, only rows set in it survive get and the supply-free getAsBitSet,
     * and an empty filter lets nothing through.
     */
    private IntBitSet filter;
    /**
     * Blacklist applied together with filter; rows set here are dropped from those same results.
     */
    private IntBitSet removedRows;
    /**
     * Batch size for the parallel formula match; zero or a negative value keeps the serial loop.
     */
    private Integer fastBatch = -1;
    /**
     * Shared empty result handed out by wrapToBitSet; modifying it would change every later empty
     * result of this instance.
     */
    private IntBitSet EMPTYBITSET;
    /**
     * The value index each row was taken out of by lockRows, so unLockRows can put it back.
     */
    private Map<Integer, IntBitSet> lockedRows = new HashMap<>();

    public ColumnDatas() {
        sortedDatas = new TreeMap<>();
        nullValueReferences = createIntBitSet();
        EMPTYBITSET = createIntBitSet();
    }

    /**
     * 将行号登记到对应值的索引下，空值单独登记。
     */
    public void put(Comparable<?> value, Integer id) {
        // Counts calls rather than distinct rows, so a duplicate id or a null value still raises
        // it.
        rowCount++;

        if (value == null) {
            nullValueReferences.set(id);
            return;
        }

        // Normalizing before storing puts Integer 7, Long 7 and BigDecimal 7.9 under the same key
        // 7L, because longValue truncates the fraction.
        value = makeKey(value);

        // The first non-null value fixes the column's key type for all later puts and lookups.
        if (valueClazz == null) {
            valueClazz = value.getClass();
        }
        IntBitSet ids = sortedDatas.get(value);

        if (ids == null) {
            ids = createIntBitSet();
            sortedDatas.put(value, ids);
        }

        ids.set(id);
    }

    /**
     * 清除索引，以更新等情况
     */
    public void remove(final Object val, final Integer rowIdx) {
        // A null value only clears the row from the null set, and only when it is there.
        if (val == null && nullValueReferences.get(rowIdx)) {
            nullValueReferences.remove(rowIdx);
            return;
        }

        if (val != null) {
            // The key is normalized as put did, so the same bit set is found. An emptied bit set
            // stays in sortedDatas, so iterators and size still count its key.
            final IntBitSet ids = sortedDatas.get(makeKey(val));
            if (ids != null && ids.get(rowIdx)) {
                ids.remove(rowIdx);
            }
        }
    }

    /**
     * Converts a value to the column's key type. If the type is unset or matches, getVal keeps
     * Strings and turns the other supported types into Long. A String column receives the Long
     * form as text, so Integer 42 becomes "42". A Long column parses Strings, so "42" becomes 42L
     * and non-numeric text fails in Long.valueOf. Any other mismatch throws MRPBizException.
     */
    private Comparable<?> makeKey(final Object val) {
        if (valueClazz != null && valueClazz != val.getClass()) {
            if (valueClazz == String.class) {
                return String.valueOf(getVal(val, false));
            } else if (valueClazz == Long.class) {
                return getVal(val, false);
            }
            throw new MRPBizException(Errors.getUnknownDataType(), val, val.getClass());
        }
        return getVal(val, true);
    }

    /**
     * With isComparable true a String is returned unchanged; otherwise it is parsed as a Long.
     * Dates become epoch milliseconds. Types other than String, Integer, Long, BigDecimal and Date
     * raise MRPBizException.
     */
    private Comparable<?> getVal(final Object val, final boolean isComparable) {
        if (val instanceof String) {
            if (isComparable) {
                return (Comparable<?>)val;
            } else {
                return Long.valueOf((String)val);
            }
        } else if (val instanceof Integer) {
            return Long.valueOf(((Integer)val).intValue());
        } else if (val instanceof Long) {
            return (Long)val;
        } else if (val instanceof BigDecimal) {
            return Long.valueOf(((BigDecimal)val).longValue());
        } else if (val instanceof Date) {
            return Long.valueOf(((Date)val).getTime());
        }
        throw new MRPBizException(Errors.getUnknownDataType(), val, val.getClass());
    }

    /**
     * A null value returns the null rows unfiltered. A non-null value is normalized and its rows
     * pass through filter and removedRows; a value never put yields an empty list.
     */
    public List<Integer> get(Object value) {
        if (value == null) {
            return isNull();
        }
        value = makeKey(value);
        return doListFilter(toList(sortedDatas.get(value)));
    }

    /**
     * Reads straight from the index, ignoring filter and removedRows, and returns -1 when no row
     * holds the value.
     */
    public Integer getFirstNoCheck(Object value) {
        if (value == null) {
            return toFirstOne(nullValueReferences);
        }
        value = makeKey(value);

        return toFirstOne(sortedDatas.get(value));
    }

    /**
     * Returns a fresh copy of the value's row set, empty when the value is absent, so callers can
     * and() or otherwise change it without touching the index.
     */
    private IntBitSet getAsBitSet(Object value) {
        IntBitSet ret = createIntBitSet();
        IntBitSet src;
        if (value == null) {
            src = nullValueReferences;
        } else {
            value = makeKey(value);
            src = sortedDatas.get(value);
        }

        if (src != null) {
            ret.or(src);
        }

        return ret;
    }

    /**
     * 不开启空值匹配（isNullValueMatch 为 false）。
     */
    public IntBitSet getAsBitSet(Map<String, Object> requireData, AbstractResModelDataTable supplyTbl, IntBitSet supplys,
        Object value, Expr formula) {
        return getAsBitSet(requireData, supplyTbl, supplys, value, formula, false);
    }

    /**
     * Adapts the supply table to IDataFetcher: each candidate that reaches the formula is fetched
     * with fetchRow and converted to a map, once per evaluation.
     */
    public IntBitSet getAsBitSet(final Map<String, Object> requireData, final AbstractResModelDataTable supplyTbl,
        final IntBitSet supplys, Object value, final Expr formula, final boolean isNullValueMatch) {
        return getAsBitSet(requireData, supplys, value, formula, isNullValueMatch, new IDataFetcher() {

            @Override
            public Map<String, Object> fetch(int idx) {
                RowData supply = supplyTbl.fetchRow(idx);
                return supply.toMap();
            }
        });
    }

    public IntBitSet getAsBitSet(final Map<String, Object> requireData, final IntBitSet supplys, Object value,
        final Expr formula, final boolean isNullValueMatch, final IDataFetcher fetcher) {
        return getAsBitSetImpl(requireData, supplys, value, formula, isNullValueMatch, fetcher);
    }

    /**
     * A value above zero enables batching once the candidate count reaches the batch size; see the
     * size calculation in getAsBitSetImpl.
     */
    public void setFastBatch(int fastBatch) {
        this.fastBatch = fastBatch;
    }

    /**
     * Returns the candidate rows to keep. Without candidates it returns the value's rows narrowed
     * by filter and removedRows, and an empty candidate set comes back as is. Without a formula it
     * returns the value's rows intersected with the candidates, ignoring filter and removedRows.
     * With a formula, a candidate is dropped only when its value differs, it is not null-matched,
     * and the formula is true for it.
     */
    private IntBitSet getAsBitSetImpl(final Map<String, Object> requireData, final IntBitSet supplys, Object value,
        final Expr formula, final boolean isNullValueMatch, final IDataFetcher fetcher) {
        if (supplys == null) {
            return wrapToBitSet(getAsBitSet(value));
        }
        if (supplys.cardinate() == 0) {
            return supplys;
        }

        if (formula == null) {
            IntBitSet ret = getAsBitSet(value);
            ret.and(supplys);
            return ret;
        }

        IntBitSet currentSet;
        if (value == null) {
            currentSet = nullValueReferences;
        } else {
            value = makeKey(value);
            currentSet = sortedDatas.get(value);
        }
        final IntBitSet longNullValueSet;

        // With null matching on, rows holding the empty string in a String column, or 0 in a Long
        // column, are kept like null rows. An untyped empty column looks up 0L and finds nothing.
        if (isNullValueMatch) {
            longNullValueSet =
                sortedDatas.get(valueClazz == String.class ? "" : Long.valueOf(0));
        } else {
            longNullValueSet = null;
        }

        final IntBitSet bitSet = createIntBitSet();

        Set<Integer> all;
        try (TraceSpan ts = Tracer.create("ColumnDatas.getAsBitSet-excludeCalc",
            "getAsBitSet-excludeCalc")) {
            int size = -1;
            // Example: 250 candidates with fastBatch 100 give size 3, with batches of 100, 100 and
            // 50. 200 candidates also give size 3, the last batch empty. 80 candidates give size
            // 1, and the default of -1 keeps size at -1; both run the serial loop.
            if (fastBatch > 0) {
                size = supplys.cardinate() / fastBatch + 1;
            }
            // Runs in parallel only with at least two batches and an existing pool; otherwise the
            // serial branch computes the same set of rows to drop.
            if (size > 1 && DataMatchUtils.fast_match_pool != null) {
                all = new HashSet<>(supplys.cardinate());
                List<Integer> candiates = new ArrayList<Integer>(supplys.cardinate());
                Iterator<Integer> bomIter = supplys.iterator();
                while (bomIter.hasNext()) {
                    candiates.add(bomIter.next());
                }
                List<Iterator<Integer>> list = new ArrayList<>(size);

                int from = 0;
                for (int i = 0; i < size; i++) {
                    int to = from + fastBatch;
                    if (to > candiates.size()) {
                        to = candiates.size();
                    }
                    // Each batch is copied out of candiates, so every worker walks its own list.
                    list.add(new ArrayList(candiates.subList(from, to)).iterator());
                    from += fastBatch;
                }

                List<Future<Set<Integer>>> tasks = new ArrayList<Future<Set<Integer>>>(list.size());
                Iterator<Integer> integerIterator;

                for (Iterator<Integer> iterator : list) {
                    integerIterator = iterator;
                    // Each task receives the current RequestContext; all workers read the same
                    // index bit sets and requireData.
                    Future<Set<Integer>> task = DataMatchUtils.fast_match_pool.submit(new TaskWorker(integerIterator, currentSet,
                        nullValueReferences, longNullValueSet, isNullValueMatch, requireData, fetcher, formula), RequestContext.get());
                    tasks.add(task);
                }

                // Results are gathered in submission order, and get blocks until each batch is
                // done. The first failure, including an interruption, stops the gathering and is
                // rethrown wrapped in a RuntimeException.
                for (Future<Set<Integer>> task : tasks) {
                    try {
                        all.addAll(task.get());
                    } catch (Throwable e2) {
                        throw new RuntimeException("mrprunner-fast-match-failed.", e2);
                    }
                }
            } else {
                List<Integer> removes = new ArrayList<>(supplys.cardinate());
                int idx;
                Iterator<Integer> bomIter = supplys.iterator();
                while (bomIter.hasNext()) {
                    idx = bomIter.next();

                    // Null-matched rows are also kept without running the formula.
                    if (currentSet != null && currentSet.get(idx)// 匹配到了 排除
                        || isNullValueMatch
                            && (nullValueReferences != null && nullValueReferences.get(idx)
                                || longNullValueSet != null && longNullValueSet.get(idx))) {
                        continue;
                    }
                    // 先记为待移除，公式不成立时撤回
                    removes.add(idx);

                    // A fresh context per row binds requireData and supplyData as the formula's
                    // predefined parameters.
                    ExprContext exprCtx = new ExprContext();
                    Map<String, Object> supplyData = fetcher.fetch(idx);
                    exprCtx.addPreDefinedParam("requireData", requireData);
                    exprCtx.addPreDefinedParam("supplyData", supplyData);
                    Object result = formula.execute(exprCtx);
                    // Matched and null-matched rows were already skipped above, so a true result
                    // keeps the row in removes and any other result withdraws it.
                    if (MRPUtil.isTrue(result)) {
                        if (currentSet != null && currentSet.get(idx)) {
                            removes.remove(removes.size() - 1);
                            continue;
                        }
                        if (isNullValueMatch
                            && (nullValueReferences != null && nullValueReferences.get(idx)
                                || longNullValueSet != null && longNullValueSet.get(idx))) {
                            removes.remove(removes.size() - 1);
                        }

                    } else {
                        removes.remove(removes.size() - 1);
                    }
                }
                // all now holds the rows to drop: unmatched rows whose formula is true.
                all = new HashSet<>(removes);
            }
        }

        try (TraceSpan ts = Tracer.create("ColumnDatas.getAsBitSet-remove", "getAsBitSet-remove")) {
            // Builds a new result from the candidates minus all, leaving supplys itself unchanged.
            Iterator<Integer> iter = supplys.iterator();
            while (iter.hasNext()) {
                Integer next = iter.next();
                if (!all.contains(next)) {
                    bitSet.set(next);
                }
            }
        }
        return bitSet;
    }

    /**
     * Applies filter and removedRows to a row set. It returns rows itself when no narrowing is
     * set, and the shared EMPTYBITSET for a null set or an empty filter. Otherwise it returns a
     * new set: rows {1,2,3} with filter {2,3} and removedRows {3} give {2}.
     */
    private IntBitSet wrapToBitSet(final IntBitSet rows) {
        if (rows == null) {
            return EMPTYBITSET;
        }
        if (filter == null && (removedRows == null || removedRows.cardinate() == 0)) {
            return rows;
        }
        if (filter != null && filter.cardinate() == 0) {
            return EMPTYBITSET;
        }
        final IntBitSet bitSet = createIntBitSet();

        try (TraceSpan ts = Tracer.create("ColumnDatas.wrapToBitSet-remove", "wrapToBitSet-remove")) {
            int i;
            Iterator<Integer> iter = rows.iterator();
            while (iter.hasNext()) {
                i = iter.next();
                if (filter != null && !filter.get(i) || // 排除被过滤的行
                    removedRows != null && removedRows.get(i) // 排除被移除的行
                ) {
                    continue;
                }

                bitSet.set(i);
            }
            return bitSet;
        }
    }

    /**
     * 从数据集中过滤出待过滤的集合
     */
    public void lockRows(final Set<Integer> idxes) {

        // Checks every id against every key, so the cost is keys times ids. Rows with a null value
        // are not in sortedDatas and stay untouched.
        for (Map.Entry<Comparable<?>, IntBitSet> entry : sortedDatas.entrySet()) {
            IntBitSet index = entry.getValue();
            for (Integer idx : idxes) {
                if (index.get(idx)) {
                    index.remove(idx);
                    // Records the bit set itself, so unLockRows restores the row under the same
                    // key. Locking a row that is already locked finds it in no set and keeps the
                    // first record.
                    lockedRows.put(idx, index);
                }
            }
        }
    }

    /**
     * 解锁待过滤的集合
     */
    public void unLockRows(final Set<Integer> idxes) {

        try (TraceSpan ts = Tracer.create("ColumnDatas.unLockRows", "unLockRows")) {

            // Puts each row back into the value index lockRows took it out of.
            for (Integer idx : idxes) {
                // Ids that were never locked return null and are ignored. Removing the entry makes
                // a second unlock of the same id do nothing.
                IntBitSet index = lockedRows.remove(idx);
                if (index != null) {
                    index.set(idx);
                }
            }

        }
    }

    /**
     * 获取空值所在行集
     */
    public List<Integer> isNull() {
        // Ignores filter and removedRows, unlike non-null lookups in get.
        return toList(nullValueReferences);
    }

    private IntBitSet createIntBitSet() {
        return BitSetFactory.createIntBitSet();
    }

    /**
     * Applies the same narrowing as wrapToBitSet to a list but always returns a new list; null
     * input gives an empty one.
     */
    private List<Integer> doListFilter(Collection<Integer> rows) {
        if (rows == null) {
            return new ArrayList<>();
        }
        if (filter == null && (removedRows == null || removedRows.cardinate() == 0)) {
            return new ArrayList<>(rows);
        }
        if (filter != null && filter.cardinate() == 0) {
            return new ArrayList<>(0);
        }
        final List<Integer> ret = new ArrayList<>(1);

        Iterator<Integer> iter = rows.iterator();
        while (iter.hasNext()) {
            Integer idx = iter.next();
            boolean isEnabeldRow = filter == null || filter.get(idx),
                isRemovedRow = removedRows != null && removedRows.get(idx);

            if (isEnabeldRow && !isRemovedRow) {
                ret.add(idx);
            }
        }
        return ret;
    }

    /**
     * Copies the ids into a new bit set, so later changes to the caller's set have no effect; null
     * clears the removal list.
     */
    public void setRemovedRows(Set<Integer> removedRows) {
        if (removedRows == null) {
            this.removedRows = null;
            return;
        }
        this.removedRows = createIntBitSet();
        for (Integer i : removedRows) {
            this.removedRows.set(i);
        }
    }

    /**
     * Stores the caller's bit set itself, so later changes to it take effect in lookups.
     */
    public void setRemovedRows(IntBitSet removedRows) {
        this.removedRows = removedRows;
    }

    /**
     * A null argument leaves any existing filter in place; otherwise the filter is replaced by a
     * copy of the ids.
     */
    public void setFilter(Set<Integer> filter) {
        if (filter == null) {
            return;
        }
        this.filter = createIntBitSet();
        for (Integer i : filter) {
            this.filter.set(i);
        }
    }

    /**
     * Walks distinct keys in ascending order, including keys whose bit sets have been emptied;
     * null values are not among them.
     */
    public Iterator<Comparable<?>> iterator() {
        return sortedDatas.keySet().iterator();
    }

    public Iterator<Comparable<?>> descendingIterator() {
        return sortedDatas.descendingKeySet().iterator();
    }

    public Iterator<Comparable<?>> ascendingIterator() {
        // Reversing the descending view gives the same ascending order as iterator.
        return sortedDatas.descendingKeySet().descendingIterator();
    }

    /**
     * Adds ids to an existing whitelist, which widens what passes rather than narrowing it.
     * newFilter must be non-null once a filter exists.
     */
    public void mergeFilter(Set<Integer> newFilter) {
        if (filter == null) {
            setFilter(newFilter);
        } else {
            for (Integer i : newFilter) {
                filter.set(i);
            }
        }
    }

    public int size() {
        // Counts distinct non-null keys, not rows.
        return sortedDatas.size();
    }

    /**
     * A null set gives the immutable Collections.emptyList; otherwise the result is a new
     * ArrayList in the bit set's iteration order.
     */
    public static List<Integer> toList(IntBitSet bitSet) {
        if (bitSet == null) {
            return Collections.emptyList();
        }
        ArrayList<Integer> list = new ArrayList<>(bitSet.cardinate());
        Iterator<Integer> iter = bitSet.iterator();
        while (iter.hasNext()) {
            list.add(iter.next());
        }
        return list;
    }

    /**
     * -1 stands for no row, whether the set is null or empty.
     */
    public static Integer toFirstOne(IntBitSet bitSet) {
        if (bitSet == null) {
            return -1;
        }
        Iterator<Integer> iter = bitSet.iterator();
        if (iter.hasNext()) {
            return iter.next();
        }
        return -1;
    }

    /**
     * 获取键小于（或等于）参考值的行
     *
     * @param value
     *            参考值
     * @param isIncludeEquals
     *            true包含相等
     * @return
     */
    public List<Integer> over(Object value, boolean isIncludeEquals) {

        // Compares every key with the normalized reference, never includes null rows, and applies
        // neither filter nor removedRows. Example: keys 1, 5 and 9 with value 5 give the rows of
        // 1, plus those of 5 when isIncludeEquals is true.
        IntBitSet all = createIntBitSet();

        Iterator<Map.Entry<Comparable<?>, IntBitSet>> its = sortedDatas.entrySet().iterator();
        while (its.hasNext()) {
            Map.Entry<Comparable<?>, IntBitSet> it = its.next();
            Comparable<?> key = it.getKey();
            IntBitSet svalue = it.getValue();

            @SuppressWarnings("unchecked")
            int result = ((Comparable<Object>)key).compareTo(makeKey(value));
            if (isIncludeEquals) {
                if (result <= 0) {
                    all.or(svalue);
                }
            } else {
                if (result < 0) {
                    all.or(svalue);
                }
            }
        }

        return toList(all);
    }

    /**
     * 获取键大于（或等于）参考值的行，含空值行
     *
     * @param value
     *            参考值
     * @param isIncludeEquals
     *            true包含相等
     * @return
     */
    public List<Integer> less(Object value, boolean isIncludeEquals) {

        // Example: keys 1, 5 and 9 with value 5 and isIncludeEquals true give the rows of 5 and 9
        // plus every null row; filter and removedRows are not applied.
        IntBitSet selections = createIntBitSet();
        for (Map.Entry<Comparable<?>, IntBitSet> sortedDataEntrySet : sortedDatas.entrySet()) {
            @SuppressWarnings("unchecked")
            int result = ((Comparable<Object>)sortedDataEntrySet.getKey()).compareTo(makeKey(value));
            if (isIncludeEquals) {
                if (result >= 0) {
                    selections.or(sortedDataEntrySet.getValue());
                }
            } else {
                if (result > 0) {
                    selections.or(sortedDataEntrySet.getValue());
                }
            }
        }
        // 需要加上空值
        selections.or(nullValueReferences);

        return toList(selections);
    }

    /**
     * Evaluates the exclusion formula for one batch and returns the ids to drop, using the same
     * skip rule as the serial loop in getAsBitSetImpl; it only reads the shared bit sets and
     * requireData.
     */
    private static class TaskWorker implements Callable<Set<Integer>> {
        private Iterator<Integer> iter;
        private IntBitSet currentSet;
        private IntBitSet nullValueReferences;
        private IntBitSet longNullValueSet;
        private boolean isNullValueMatch;
        private Map<String, Object> requireData;
        private ColumnDatas.IDataFetcher fetcher;
        private Expr formula;

        public TaskWorker(Iterator<Integer> iter, IntBitSet currentSet, IntBitSet nullValueReferences, IntBitSet longNullValueSet,
            boolean isNullValueMatch, Map<String, Object> requireData, ColumnDatas.IDataFetcher fetcher, Expr formula) {
            this.iter = iter;
            this.currentSet = currentSet;
            this.nullValueReferences = nullValueReferences;
            this.longNullValueSet = longNullValueSet;
            this.isNullValueMatch = isNullValueMatch;
            this.requireData = requireData;
            this.fetcher = fetcher;
            this.formula = formula;
        }

        @Override
        public Set<Integer> call() throws Exception {
            Set<Integer> removes = new HashSet<>(7);
            while (iter.hasNext()) {
                int idx = iter.next();

                if (currentSet != null && currentSet.get(idx)// 匹配到了 排除
                    || isNullValueMatch
                        && (nullValueReferences != null && nullValueReferences.get(idx)
                            || longNullValueSet != null && longNullValueSet.get(idx))) {
                    continue;
                }

                ExprContext exprCtx = new ExprContext();
                Map<String, Object> supplyData = fetcher.fetch(idx);
                exprCtx.addPreDefinedParam("requireData", requireData);
                exprCtx.addPreDefinedParam("supplyData", supplyData);
                Object result = formula.execute(exprCtx);
                if (MRPUtil.isTrue(result)) {
                    // Only a result that MRPUtil.isTrue accepts marks the row for removal; any
                    // other result keeps it.
                    removes.add(idx);
                }
            }
            return removes;
        }
    }

    /**
     * Makes a shallow copy: the clone shares sortedDatas, nullValueReferences and filter with this
     * instance, so puts, removes and locks on either change both. removedRows, fastBatch and
     * lockedRows start fresh as null, -1 and empty.
     */
    @Override
    public ColumnDatas clone() {
        ColumnDatas ret = new ColumnDatas();
        ret.valueClazz = valueClazz;
        ret.sortedDatas = sortedDatas;
        ret.rowCount = rowCount;
        ret.nullValueReferences = nullValueReferences;
        ret.filter = filter;
        return ret;
    }

    /**
     * Supplies the row data bound to supplyData when the formula is evaluated for row idx.
     */
    public interface IDataFetcher {

        Map<String, Object> fetch(int idx);
    }
}
