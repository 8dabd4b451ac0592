/*
 * Merges the order rows of several data sources into one DataSet. Each source's query module is
 * queried, its columns are converted to the target fields, the organization and non-null filters
 * are applied, and the results are unioned.
 */
package kd.mmc.mrp.common.util;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.utils.DataSourceUtil;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;

/**
 * 数据源取数转换
 */
public class DataConversionUtil {

	/**
	 * 排程订单：各数据源（mrp_resource_dataconfig）按其字段转换取出的行，列名为转换的目标字段（如
	 * plan_start_date、order_num、production_org、materiel_code、plan_order_billno）。
	 * filter 作用于数据源单据；productOrgIds 不空时只留其中生产组织的订单；keepNullRows 为 false
	 * 时去掉 fields 中任一列为空的订单。没有数据源时返回 null。
	 */
	public static DataSet getPlsOrderDataSet(Set<Long> sourceIds, Set<String> fields, boolean keepNullRows,
			Set<Long> productOrgIds, QFilter filter) {
		// result stays null when sourceIds is empty, which is how the null return arises.
		DataSet result = null;
		for (Long sourceId : sourceIds) {
			FetchDataQueryModule md = filter == null ? DataSourceUtil.getQueryModuleByModel(sourceId, null)
					: DataSourceUtil.getQueryModuleByModelFilter(sourceId, filter);
			DataSet ds = QueryServiceHelper.queryDataSet(DataConversionUtil.class.getName(), md.getMt(), md.getOql(),
					md.getqFilters(), null);
			ds = DataSourceUtil.getDataSetByModel(md, ds);
			if (productOrgIds != null && !productOrgIds.isEmpty()) {
				// These filters run on the converted DataSet, so production_org and the listed
				// fields must be target columns of every source.
				ds = ds.filter(new QFilter("production_org", "in", productOrgIds).toString());
			}
			if (!keepNullRows) {
				for (String field : fields) {
					// One is-not-null filter is chained per field, so a row survives only if every
					// listed field has a value.
					ds = ds.filter(new QFilter(field, "is not null", null).toString());
				}
			}
			result = result == null ? ds : result.union(ds);
		}
		return result;
	}
}
