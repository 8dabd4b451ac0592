/*
 * Computes a priority number for one requirement row by running every configured relation against
 * the row and the reference priority table. Relations narrow a shared list of matching
 * reference-row indexes. Date relations match a day, month or year distance against start and end
 * columns, number relations match on material plus a value range, and entity relations match on an
 * equal value. Date relations with positive priorityStep and dateStep instead add a step-based
 * increase. The result is the FWEIGHT of the first matching reference row plus the accumulated
 * increase, or the increase alone when no row matches; refresh reloads the reference table.
 */
package kd.mmc.mrp.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.fomula.Expr;
import kd.mmc.mrp.framework.fomula.ExprContext;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.select.PriorityEntryFieldType;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.DynamicPriorityLevelDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 需求优先级设置数据
 */
public class PrioritySettingDatas {

    private DynamicPriorityLevelDataTable refTbl;

    private ArrayList<PriorityLevelFieldSrcDefine> relations;

    public ArrayList<PriorityLevelFieldSrcDefine> getRelations() {

        return relations;
    }

    public void setRelations(ArrayList<PriorityLevelFieldSrcDefine> relations) {

        this.relations = relations;
    }

    public DynamicPriorityLevelDataTable getRefTbl() {

        return refTbl;
    }

    public void setRefTbl(DynamicPriorityLevelDataTable refTbl) {

        this.refTbl = refTbl;
    }

    @SuppressWarnings("rawtypes")
    public int apply(RequirementDataTable table, int rowIdx) {

        // null means no relation has filtered yet, which differs from an empty list meaning
        // nothing matched.
        List<Integer> results = null;

        int priorityIncrease = 0;

        // The row is turned into a map once and given to every condition as "requireData".
        Map<String, Object> requireData = table.fetchRow(rowIdx).toMap();

        for (PriorityLevelFieldSrcDefine relation : relations) {

            // Once the intersection is empty no later relation can add a match, so only date
            // relations that add a priority increase are still evaluated.
            if (results != null && results.isEmpty()
                    && !(PriorityEntryFieldType.DATE == relation.getFieldType()
                            && relation.getPriorityStep() > 0 && relation.getDateStep() > 0)) {
                continue;
            }

            ExprContext exprCtx = new ExprContext();
            exprCtx.addPreDefinedParam("requireData", requireData);

            Expr expr = relation.getCondition();
            if (expr != null) {
                Object result = expr.execute(exprCtx);
                // A false condition skips the relation entirely, so it neither filters nor adds
                // priority.
                if (!MRPUtil.isTrue(result)) {
                    continue;
                }
            }

            String[] fields = relation.getRelatedFieldNames();

            // 日期字段
            if (PriorityEntryFieldType.DATE == relation.getFieldType()) {

                Object val = table.getValue(relation.getFullName().toUpperCase(), rowIdx);
                // The date value must be a Number of milliseconds, since it is compared with
                // System.currentTimeMillis(); anything else, null included, skips the relation.
                if (!(val instanceof Number)) {
                    continue;
                }

                Long value = MRPUtil.convert(val, System.currentTimeMillis());

                // 字段1是时长单位，字段2、3是起止字段
                int typeIndex = 0;
                int startIndex = 1;
                int endIndex = 2;

                // The unit is read from row 0 of the reference table in the column named by
                // fields[0]; an empty table gives "".
                String type = refTbl.getSrcDatas().getDatas().isEmpty() ? ""
                        : MRPUtil.convert(refTbl.getValue(fields[typeIndex].toUpperCase(Locale.ENGLISH), 0), "");

                // 逻辑1：规划展望天数
                if (relation.getPriorityStep() > 0 && relation.getDateStep() > 0) {

                    Calendar cal = Calendar.getInstance();
                    OrgBasedCalendarModel.nomalize(cal);
                    long current = cal.getTimeInMillis();

                    int distance;
                    if (value > current) {
                        // Example: planOutlook 30, dateStep 7, priorityStep 2, date 10 days ahead
                        // gives distance 20, 20/7 = 2 and an increase of 4; a date 40 days ahead
                        // gives -10, -10/7 = -1, and an increase of -2.
                        distance = relation.getPlanOutlook() - (int)((value - current) / MRPRuntimeConsts.ONE_DAY_MILLISECONDS);
                    } else {
                        distance = relation.getPlanOutlook() + (int)((current - value) / MRPRuntimeConsts.ONE_DAY_MILLISECONDS);
                    }

                    priorityIncrease += (distance / relation.getDateStep()) * relation.getPriorityStep();

                    // Increase-type date relations never touch results.
                    continue;
                }

                // 逻辑2：日期对比
                // 判断配置类型：天月年，月以30天计算，年以365天计算
                int compare = (int)((value - System.currentTimeMillis()) / MRPRuntimeConsts.ONE_DAY_MILLISECONDS);
                // compare is whole days from now, truncated; "month" divides by 30 and "year" by
                // 365, and any other unit stays in days. Example: 75 days ahead with "month" gives
                // 2.
                if (!"day".equals(type)) {
                    if ("month".equals(type)) {
                        compare = compare / 30;
                    } else if ("year".equals(type)) {
                        compare = compare / 365;
                    }
                }
                String startCol = fields[startIndex];
                String endCol = fields[endIndex];
                // Reference rows that pass both the start-column test and the end-column test on
                // compare are kept.
                List<Integer> selections = MRPUtil.and(refTbl.getCol(startCol).over(new BigDecimal(compare), true),
                        refTbl.getCol(endCol).less(new BigDecimal(compare), true));

                // The first non-null selection seeds results; later ones are intersected with the
                // results so far through MRPUtil.and.
                if (results == null && selections != null) {
                    results = selections;
                } else {
                    results = MRPUtil.and(results, selections);
                }

            } else if (PriorityEntryFieldType.NUMBER == relation.getFieldType()) {// 是需求字段
                Object value = table.getValue(relation.getFullName().toUpperCase(), rowIdx);

                // 字段1必须是物料，字段2，3是设置字段
                int materialIndex = 0;
                String materialCol = fields[materialIndex];
                int startIndex = 1;
                String startCol = fields[startIndex];
                int endIndex = 2;
                String endCol = fields[endIndex];

                refTbl.getCol(materialCol);
                List<Integer> endBefore = refTbl.getCol(endCol).less(value, true);
                // Material rows are matched on the requirement row's MATERIAL value, then combined
                // with the start and end tests on the raw field value.
                List<Integer> materialMatches = refTbl.getCol(materialCol)
                        .get(table.getValue(DefaultField.RequireField.MATERIAL.getName(), rowIdx));
                List<Integer> startAfter = refTbl.getCol(startCol).over(value, true);
                List<Integer> materialAndStart = MRPUtil.and(materialMatches, startAfter);
                List<Integer> selections = MRPUtil.and(endBefore, materialAndStart);

                if (results == null && selections != null) {
                    results = selections;
                } else {
                    results = MRPUtil.and(results, selections);
                }

            } else if (PriorityEntryFieldType.ENTITY == relation.getFieldType()) {
                int materialIndex = 0;
                // fields[0] names the reference column; when getCol yields null, the relation
                // leaves results unchanged.
                ColumnDatas columnDatas = refTbl.getCol(fields[materialIndex]);

                // 字段1必须是关联字段
                if (columnDatas != null) {
                    List<Integer> selections = columnDatas
                            .get(table.getValue(relation.getFullName().toUpperCase(), rowIdx));
                    if (results == null && selections != null) {
                        results = selections;
                    } else {
                        results = MRPUtil.and(results, selections);
                    }
                }

            }
        }

        if ((results != null) && (!results.isEmpty())) {
            // The first matching index wins, and its FWEIGHT must be a BigDecimal for the cast to
            // succeed.
            int weight = ((BigDecimal)refTbl.getValue("FWEIGHT", results.get(0))).intValue();
            return weight + priorityIncrease;
        } else {
            return priorityIncrease;
        }
    }

    public void refresh() {

        // Delegates to the reference table; the relations are kept as they are.
        refTbl.refresh();
    }

}
