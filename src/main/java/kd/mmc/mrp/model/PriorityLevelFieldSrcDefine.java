/*
 * Describes one rule for computing a requirement's priority. It names the requirement field to
 * read (fullName) and how to treat it (fieldType: date, number or entity). It also holds the
 * reference-table columns the field is matched against, in the order the rule type expects (unit,
 * start and end for dates; material, start and end for numbers; one column for entities), plus an
 * optional enabling condition. Three integer settings drive date-based priority increases. Plain
 * mutable bean; setRelatedFieldNames stores the varargs array it is given.
 */
package kd.mmc.mrp.model;

import kd.mmc.mrp.framework.fomula.Expr;
import kd.mmc.mrp.model.enums.select.PriorityEntryFieldType;

public class PriorityLevelFieldSrcDefine {

    /**
     * 单据key
     */
    private String entityName;
    /**
     * 字段全限定名称
     */
    private String fullName;
    /**
     * 字段类型
     **/
    private PriorityEntryFieldType fieldType;
    /**
     * 关联字段名称
     */
    private String[] relatedFieldNames;
    /**
     * 启用条件
     */
    private Expr condition;

    /**
     * Together with dateStep: when both exceed zero, a date rule adds priority steps instead of
     * filtering reference rows.
     */
    private int priorityStep = 0;

    /**
     * Divisor for the day distance; for example, 14 days with a step of 7 gives 2 steps.
     */
    private int dateStep = 0;

    /**
     * Day offset added to the distance from today before it is divided by dateStep.
     */
    private int planOutlook = 0;

    public String getEntityName() {

        return entityName;
    }

    public void setEntityName(String entityName) {

        this.entityName = entityName;
    }

    public String getFullName() {

        return fullName;
    }

    public void setFullName(String fullName) {

        this.fullName = fullName;
    }

    public PriorityEntryFieldType getFieldType() {

        return fieldType;
    }

    public void setFieldType(PriorityEntryFieldType fieldType) {

        this.fieldType = fieldType;
    }

    public String[] getRelatedFieldNames() {

        return relatedFieldNames;
    }

    public void setRelatedFieldNames(String... relatedFieldNames) {

        this.relatedFieldNames = relatedFieldNames;
    }

    public Expr getCondition() {

        return condition;
    }

    public void setCondition(Expr condition) {

        this.condition = condition;
    }

    public int getPriorityStep() {

        return priorityStep;
    }

    public void setPriorityStep(int priorityStep) {

        this.priorityStep = priorityStep;
    }

    public int getDateStep() {

        return dateStep;
    }

    public void setDateStep(int dateStep) {

        this.dateStep = dateStep;
    }

    public int getPlanOutlook() {

        return planOutlook;
    }

    public void setPlanOutlook(int planOutlook) {

        this.planOutlook = planOutlook;
    }
}
