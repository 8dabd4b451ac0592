// Stand-in for the data-source fetch utility: builds the query of a data source (mrp_resource_dataconfig -> mrp_billfieldtransfer field map) and renames the fetched columns to the destination fields
package kd.mpscmm.msplan.mservice.service.datafetch.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;

public class DataSourceFetchDataUtil {

	public static DataSet getDataSetByModel(Long modelId, Set<Long> masterIdSet) {
		FetchDataQueryModule md = getQueryModuleByModel(modelId, masterIdSet);
		return getDataSetByModel(md, QueryServiceHelper.queryDataSet(DataSourceFetchDataUtil.class.getName(), md.getMt(), md.getOql(), md.getqFilters(), null));
	}

	/** The rows of ds (queried with md's select list) with one column per destination field. */
	public static DataSet getDataSetByModel(FetchDataQueryModule md, DataSet ds) {
		RowMeta meta = ds.getRowMeta();
		Field[] fields = new Field[md.getColumns().size()];
		int[] idx = new int[fields.length];
		int i = 0;
		for (Map.Entry<String, String> c : md.getColumns().entrySet()) {
			idx[i] = meta.getFieldIndex(c.getValue());
			fields[i++] = new Field(c.getKey(), meta.getDataType(idx[i - 1]));
		}
		List<Object[]> rows = new ArrayList<>();
		for (Row r : ds) {
			Object[] n = new Object[idx.length];
			for (i = 0; i < idx.length; i++) {
				n[i] = r.get(idx[i]);
			}
			rows.add(n);
		}
		return new DataSet(new RowMeta(fields), rows);
	}

	public static FetchDataQueryModule getQueryModuleByModel(Long modelId, Set<Long> masterIdSet) {
		return getQueryModuleByModel(modelId, masterIdSet, null);
	}

	/** masterIdSet (optional): material master ids the rows' material field must hold; filter (optional): on the source entity. */
	public static FetchDataQueryModule getQueryModuleByModel(Long modelId, Set<Long> masterIdSet, QFilter filter) {
		DynamicObject source = BusinessDataServiceHelper.loadSingleFromCache(modelId, "mrp_resource_dataconfig");
		DynamicObject transfer = BusinessDataServiceHelper.loadSingleFromCache(source.getDynamicObject("billfieldtransfer").getPkValue(), "mrp_billfieldtransfer");
		String mt = transfer.getDynamicObject("srcbill").getString("id");
		MainEntityType srcType = MetadataServiceHelper.getDataEntityType(mt);
		Map<String, IDataEntityProperty> allFields = getAllEntityProp(srcType);
		Map<String, String> columns = new LinkedHashMap<>();
		Set<String> select = new LinkedHashSet<>();
		List<QFilter> filters = new ArrayList<>(2);
		if (filter != null) {
			filters.add(filter);
		}
		for (DynamicObject m : transfer.getDynamicObjectCollection("entryentity")) {
			String dest = m.getString("destfieldflag");
			String src = m.getString("sourcefieldflag");
			if (StringUtils.isBlank(src) && StringUtils.isNotBlank(m.getString("calculateexc_tag"))) {
				src = JSON.parseObject(m.getString("calculateexc_tag")).getString("expression");
			}
			if (StringUtils.isBlank(dest) || StringUtils.isBlank(src)) {
				continue;
			}
			src = src.replace(mt + ".", "");
			columns.put(dest, src);
			select.add(src);
			if (masterIdSet != null && !masterIdSet.isEmpty() && dest.substring(dest.lastIndexOf('.') + 1).equalsIgnoreCase("material")) {
				filters.add(new QFilter(transMaterial(null, null, allFields, src), "in", masterIdSet));
			}
		}
		return new FetchDataQueryModule(mt, String.join(",", select), filters.toArray(new QFilter[0]), columns);
	}

	/** Fields of the entity by lower-case path: "field" on the header, "entry.field" on entries. */
	public static Map<String, IDataEntityProperty> getAllEntityProp(MainEntityType type) {
		Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
		for (EntityType et : type.getAllEntities().values()) {
			String prefix = type.getName().equals(et.getName()) ? "" : et.getName() + ".";
			et.getFields().forEach((k, p) -> all.put((prefix + k).toLowerCase(), p));
		}
		return all;
	}

	/** The path to filter by material master id: a material-info reference (not bd_material) is followed to its masterid. */
	public static String transMaterial(Object context, Object option, Map<String, IDataEntityProperty> allFields, String src) {
		IDataEntityProperty p = src == null ? null : allFields.get(src.toLowerCase());
		if (p instanceof BasedataProp && !"bd_material".equals(((BasedataProp) p).getBaseEntityId())) {
			return src + ".masterid";
		}
		return src;
	}
}
