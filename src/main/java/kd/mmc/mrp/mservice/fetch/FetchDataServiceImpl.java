package kd.mmc.mrp.mservice.fetch;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.KDCloudDataFetcher;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.model.wrapper.DynamicRowSet;
import kd.mmc.mrp.mservice.api.fetch.FetchDataService;

public class FetchDataServiceImpl implements FetchDataService {

    @Override
    public HashMap<String, ArrayList<Object[]>> fetchDatas(String modelId, Set<String> metaCols) {

        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("mrp_caculate_log");
        Long id = ORM.create().genLongId(mainEntityType);

        IMRPEnvProvider ctx = createNewLog(id);
        KDCloudDataFetcher fetcher = new KDCloudDataFetcher(ctx);

        DynamicRowSet rowSet = fetcher.fetchDatas(modelId, metaCols);
        HashMap<String, ArrayList<Object[]>> dataMap = rowSet.getRows();

        if (dataMap.isEmpty()) {
            try (DataSet ds = rowSet.getData()) {
                String[] metas = rowSet.getMetas();
                StringBuilder metaKey = new StringBuilder();
                for (Row data : ds) {
                    Object[] row = new Object[metas.length];
                    metaKey.setLength(0);
                    for (int i = 0; i < row.length; i ++) {
                        String label = metas[i];
                        Object val = data.get(label);
                        row[i] = val;
                        if (metaCols.contains(label)) {
                            if (metaKey.length() != 0) {
                                // 用不常见字符分隔
                                metaKey.append('\u0001');
                            }
                            metaKey.append(row[i]);
                        }
                    }
                    ArrayList<Object[]> datas =
                            dataMap.computeIfAbsent(metaKey.toString(), k -> new ArrayList<>());
                    datas.add(row);
                }
            }
        }

        String[] fieldFlags = rowSet.getMetas();
        ArrayList<Object[]> fieldLists = new ArrayList<>(2);
        fieldLists.add(fieldFlags);
        dataMap.put("MetaCols", fieldLists);

        DeleteServiceHelper.delete(mainEntityType,  new Object[]{ id });
        return dataMap;
    }

    private IMRPEnvProvider createNewLog(Long id) {
        DynamicObject caculateLog = ORM.create().newDynamicObject("mrp_caculate_log");
        caculateLog.set("id", id);
        caculateLog.set("number", "jstest1234");
        caculateLog.set("createorg", 100000L);
        caculateLog.set("useorg", 100000L);
        caculateLog.set("runtype", "A");
        caculateLog.set("plandate", new Date());
        caculateLog.set("creator", RequestContext.get().getCurrUserId());
        caculateLog.set("calculatestatus", "D");
        caculateLog.set("startdate", new Date());
        caculateLog.set("ctrlstrategy", "7");
        caculateLog.set("dataversion", 0L);
        return MRPIntegrateFactory.createMRPEnv(caculateLog);
    }

}
