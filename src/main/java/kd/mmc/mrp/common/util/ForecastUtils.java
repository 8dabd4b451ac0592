/*
 * Helpers for reading forecast results. They build a select list from entity metadata, normalize a
 * date-set id, and check whether a run log is the latest finished run of its plan.
 */
package kd.mmc.mrp.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

/**
 * 采购预测结果的公共取数
 */
public class ForecastUtils {

	/**
	 * 实体的全部字段：单头字段按原名，分录字段写成 "分录.字段 字段"（与单头重名的分录字段不取）
	 */
	public static String getSelectFields(String entityNumber) {
		// names records every field name already taken. As a result, header fields win over entry
		// fields, and among entries only the first field with a given name is added.
		Set<String> names = new LinkedHashSet<>();
		Set<String> fields = new LinkedHashSet<>();
		for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
			if (!(p instanceof EntryProp) && names.add(p.getName())) {
				fields.add(p.getName());
			}
		}
		// This is a second pass over the same properties, so every header name is registered
		// before any entry field is considered.
		for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
			if (p instanceof EntryProp) {
				for (IDataEntityProperty e : ((EntryProp) p).getItemType().getProperties()) {
					if (names.add(e.getName())) {
						// For example, entry "entryentity" with field "qty" gives "entryentity.qty
						// qty", which aliases the column to its plain name.
						fields.add(p.getName() + "." + e.getName() + " " + e.getName());
					}
				}
			}
		}
		return String.join(",", fields);
	}

	/**
	 * 预测结果所用的日期集（mrp_dateset）id；未设置时返回 null，由调用方取缺省的天、周数
	 */
	public static Object getDateSetId(Long dataset) {
		// Zero and negative ids count as unset, the same as null.
		return dataset == null || dataset.longValue() <= 0L ? null : dataset;
	}

	/**
	 * 该运算记录是否是其计划方案最近一次完成的运算
	 */
	public static boolean isLastRunLog(String caculatelog) {
		DynamicObject log = QueryServiceHelper.queryOne("mrp_caculate_log", "id,plangram,startdate",
				new QFilter[] { new QFilter("number", "=", caculatelog) });
		// An unknown run number counts as not the latest run.
		if (log == null) {
			return false;
		}
		// Latest means that no finished run of the same plan started strictly later. Later runs
		// that are not finished, or that have an equal start date, do not count.
		return !QueryServiceHelper.exists("mrp_caculate_log", new QFilter[] {
				new QFilter("plangram", "=", log.getLong("plangram")),
				new QFilter("calculatestatus", "=", MRPExecuteStatus.FINISHED.getValue()),
				new QFilter("startdate", ">", log.getDate("startdate")) });
	}
}
