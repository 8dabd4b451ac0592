/*
 * Loads the rows of one MRP resource data configuration as a DataSet and can wrap them in a
 * DynamicRowSet. queryDatas reads the config record and builds a query module from it. It reads
 * from the snapshot of the run log's data version when there is one, and otherwise queries live
 * through the ORM. It then applies the resolver's algo filter, the module's own dataset step and
 * any leftover filter. It also stores the config, module, id and number in fields that fetchDatas
 * reads right after calling it. logSql walks the generated SQL tree recursively.
 */
package kd.mmc.mrp.integrate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlRequest;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.IMRPDataFetcher;
import kd.mmc.mrp.framework.IMRPDataSourceResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.wrapper.DynamicRowSet;
import kd.mmc.mrp.utils.DataSourceUtil;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;
import kd.mpscmm.msplan.mservice.service.datasync.MMCSnapDataVisitor;

/**
 * 金蝶云星空取数策略
 */
public class KDCloudDataFetcher implements IMRPDataFetcher {

	// 日志
	private static final Log logger = LogFactory.getLog(KDCloudDataFetcher.class);

	/**
	 * 整个计算过程中的运行时上下文
	 */
	protected IMRPEnvProvider ctx;

	/**
	 * Overwritten on every queryDatas call; fetchDatas reads it straight after its own call to
	 * queryDatas, so the two calls must stay in that order.
	 */
	private DynamicObject mrpDs;

	private FetchDataQueryModule dataQueryModule;

	private String resId;

	private String resNumber;

	/**
	 * 构造取数实例
	 * 
	 * @param ctx
	 *            - 上下文
	 */
	public KDCloudDataFetcher(IMRPEnvProvider ctx) {
		this.ctx = ctx;
	}

	@Override
	public DynamicRowSet fetchDatas(String modelId, Set<String> metaCols) {
		// No filter and isSelectFilter false, so the query module is built from the model alone.
		return fetchDatas(modelId, metaCols, null, false);
	}

	@Override
	public DataSet queryDatas(String modelId, Set<String> metaCols, String filter, boolean isSelectFilter) {

		ORM orm = ORM.create();
		// Long.valueOf throws NumberFormatException for a non-numeric modelId before anything is
		// queried.
		mrpDs = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(modelId), "mrp_resource_dataconfig");

		resId = String.valueOf(mrpDs.get("id"));
		resNumber = mrpDs.getString("number");

		// A filter is used in one of two ways. When isSelectFilter is false it goes into building
		// the query module. When it is true it is handled below, either as a source-field query
		// filter or as a filter on the loaded dataset.
		if (filter != null && !isSelectFilter) {
			dataQueryModule = DataSourceUtil.getQueryModuleByModelFilter(Long.valueOf(modelId),
					QFilter.fromSerializedString(filter));
		} else {
			dataQueryModule = DataSourceUtil.getQueryModuleByModel(Long.valueOf(modelId), null);
		}
		String mt = dataQueryModule.getMt();
		String oql = dataQueryModule.getOql();
		String className = this.getClass().getName();
		QFilter[] qFilters = dataQueryModule.getqFilters();
		// True here means the filter still has to be applied somewhere after the module is built.
		boolean isFilter = filter != null && isSelectFilter;

		if (isFilter) {
			QFilter qFilter = QFilter.fromSerializedString(filter);
			// When the filter's property maps to a source material field, the filter is put first
			// in the query filters and isFilter is cleared so it is not applied twice. For
			// example, two module filters become an array of three, with the new filter at index 0
			// and the old ones at 1 and 2.
			String srcMaterial = DataSourceUtil.getSrcMaterialField(mrpDs, qFilter.getProperty());
			if (StringUtils.isNotBlank(srcMaterial)) {
				qFilter.__setProperty(srcMaterial);
				QFilter[] newFilters = new QFilter[qFilters.length + 1];
				System.arraycopy(qFilters, 0, newFilters, 1, qFilters.length);
				newFilters[0] = qFilter;
				qFilters = newFilters;
				isFilter = false;
			}
		}

		DataSet ds = null;

		// The data version on the run log, found by the context's run log number, decides between
		// snapshot and live data.
		DynamicObject runlog = BusinessDataServiceHelper.loadSingle("mrp_caculate_log", "id, dataversion",
				new QFilter[] { new QFilter("number", "=", ctx.getRunLogNumber()) });
		DynamicObject dataVersion = null;
		if (runlog != null) {
			dataVersion = runlog.getDynamicObject("dataversion");
		}

		if (dataVersion != null) {
			Long versionId = dataVersion.getLong("id");
			ds = new MMCSnapDataVisitor().localFastDataVisit(versionId, null, mt, oql, qFilters, null);
		}

		// Reached when there is no run log, no data version, or the snapshot visitor returned
		// null.
		if (ds == null) {
			ds = loadRealTimeDatas(orm, mt, qFilters, mrpDs, className, oql);
		}

		IMRPDataSourceResolver dataResolver = ctx.getDataSourceResolver();
		String algoFilter;
		// The assignment inside the condition fetches the filter string once; the filter is
		// skipped when there is no resolver or it returns null.
		if (dataResolver != null && ((algoFilter = dataResolver.getAlgoFilterStr(resId, resNumber)) != null)) {
			ds = ds.where(algoFilter);
		}

		ds = DataSourceUtil.getDataSetByModel(dataQueryModule, ds);

		// Only reached when no source material field was found, so the filter is applied to the
		// transformed dataset as an expression string.
		if (isFilter) {
			QFilter qFilter = QFilter.fromSerializedString(filter);
			ds = ds.filter(qFilter.toString());
		}

		return ds;

	}

	@Override
	public DynamicRowSet fetchDatas(String modelId, Set<String> metaCols, String filter, boolean isSelectFilter) {

		DataSet ds = queryDatas(modelId, metaCols, filter, isSelectFilter);

		// 将取数结果封装
		IMRPDataSourceResolver dataResolver;
		// Stays empty; the rows themselves are carried by the DataSet.
		HashMap<String, ArrayList<Object[]>> all = new HashMap<>();

		dataResolver = ctx.getDataSourceResolver();
		String resId = String.valueOf(mrpDs.get("id"));
		String resNumber = mrpDs.getString("number");
		return visitDataSet(ds, metaCols, all, dataResolver, resId, resNumber);
	}

	private DataSet loadRealTimeDatas(ORM orm, String mt, QFilter[] filters, DynamicObject mrpDs, String className,
			String oql) {

		try {

			// The SQL tree is built only for logging; any failure here is logged, and the query
			// below still runs.
			SqlTreeNode root = orm.getQuerySql(mt, oql, filters, null, 0, -1);
			logSql(this.ctx, root, mrpDs.getString("name"), mrpDs.getString("number"), className, mt);

		} catch (Throwable e) {
			logger.error(String.format("mrprunner-fetch-datas-%s-parseSQLFailed", className), e);
		}

		return orm.queryDataSet(className, mt, oql, filters, null);
	}

	private DynamicRowSet visitDataSet(DataSet ds, Set<String> metaCols, HashMap<String, ArrayList<Object[]>> all,
			IMRPDataSourceResolver dataResolver, String resId, String resNumber) {
		RowMeta meta = ds.getRowMeta();
		// idx always equals i, so metas lists the field names in row-meta order.
		String[] metas = new String[meta.getFieldCount()];
		int idx = 0;
		int len = meta.getFieldCount();

		for (int i = 0; i < len; i++) {

			String name = meta.getFieldName(i);
			metas[idx++] = name;
		}

		DynamicRowSet rs = new DynamicRowSet();

		rs.setMetas(metas);
		rs.setRows(all);
		rs.setData(ds);
		rs.setModelId(resId);
		rs.setModelNumber(resNumber);
		return rs;
	}

	/**
	 * Logs every node that carries a SQL request at warn level, depth first, together with the run
	 * log number, route and parent key.
	 */
	public static void logSql(IMRPEnvProvider ctx, SqlTreeNode node, String dsName, String dsNumber, String className,
			String mt) {
		SqlRequest req = node.getValue();
		if (req != null) {
			logger.warn(String.format(
					"mrprunner-fetch-datas-%s" + ", rl: %s" + ", dsname: %s(%s)" + ", mt: %s" + ", route: %s"
							+ ", sql: %s" + ", ppk: %s",
					className, ctx.getRunLogNumber(), dsName, dsNumber, mt, req.getDbRoute(), req.getSql(),
					req.getParentFK()));
		}
		List<SqlTreeNode> children = node.getChildren();
		if (children == null) {
			return;
		}
		for (SqlTreeNode c : children) {
			logSql(ctx, c, dsName, dsNumber, className, mt);
		}
	}

}
