package kd.mmc.mrp.mservice.netchange;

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

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.mservice.api.fetch.INetChangeSynService;
import kd.mmc.mrp.mservice.api.netchange.INetChangeOpService;
import kd.mmc.mrp.mservice.fetch.NetChangeSynServiceImpl;

public class NetChangeOpServiceImpl implements INetChangeOpService {
    private static final String MSPLAN_NET_CHANGE_RECORD = "msplan_net_change_record";
    private static final String RESERVE_REQUIRE_MODULE ="msmod_std_request_bill";
    private static final String RESERVE_SUPPLY_MODULE ="msmod_std_inv_field";
    private static final String MRP_PLANORDERTPL = "mrp_planordertpl";
    private static final String MPDM_MFTBILLTPL = "mpdm_mftbilltpl";
    private static final String MPDM_MANUFSTOCKTPL = "mpdm_manufstocktpl";

    private static final Log log = LogFactory.getLog(NetChangeOpServiceImpl.class);
    private static String[] requireFields = new String[]{"bill_obj","bill_id","billentry_id","bill_no","billentry_seq"};
    private static String[] supplyFields = new String[]{"bal_obj","bal_id","bal_entryid","s_billnum","s_entryseq"};

    public OperationResult netChangeAlterOp(String entityNumber, Collection<Long> billIds) {
        OperationResult operationResult = new OperationResult();
        operationResult.setSuccess(true);
        try {
            QFilter qFilter = new QFilter("base_qty", ">", BigDecimal.ZERO);
            QFilter[] qFilters = new QFilter[3];
            qFilters[0] = new QFilter("bill_obj", "=", entityNumber).and(new QFilter("isdepend", "=", false));
            qFilters[1] = new QFilter("bill_id", "in", billIds);
            qFilters[2] = qFilter;
            String sel = "id,parent_id,change_type,qty,base_qty,transfertype,bill_id,billentry_id,bal_id,bal_entryid,priority";
            DynamicObject[] reqs = BusinessDataServiceHelper.load(MSPLAN_NET_CHANGE_RECORD, sel, qFilters, "priority");
            alterOp(entityNumber, reqs, true);

            qFilters[0] = new QFilter("bal_obj", "=", entityNumber);
            qFilters[1] = new QFilter("bal_id", "in", billIds);
            DynamicObject[] sups = BusinessDataServiceHelper.load(MSPLAN_NET_CHANGE_RECORD, sel, qFilters, "priority");
            alterOp(entityNumber, sups, false);

            return operationResult;
        } catch (Exception ex) {
            log.error(String.format("NetChangeAlter_Operate_Error:%s", ex.getMessage()), ex);
            throw ex;
        }
    }

    private void alterOp(String entityNumber, DynamicObject[] datas, boolean isRequire) {
        if (datas.length <= 0) {
            return;
        }

        DynamicObject type = (DynamicObject)BusinessDataServiceHelper.loadSingleFromCache(entityNumber, "bos_entityobject");
        Set<Long> billIds = new HashSet(datas.length);
        String idField = isRequire?"bill_id":"bal_id";
        String entryIdField = isRequire?"billentry_id":"bal_entryid";


        Map<String, List<DynamicObject>> id2bill = new HashMap(16);
        Map<String, BigDecimal> bill2oriQty = new HashMap(16);
        for (DynamicObject data : datas) {
            Long id = data.getLong(idField);
            Long entryId = data.getLong(entryIdField);
            String key = String.format("%s-%s", id, entryId);

            List<DynamicObject> list = id2bill.computeIfAbsent(key, k -> new ArrayList<>(16));
            list.add(data);

            billIds.add(id);

            BigDecimal qty = data.getBigDecimal("base_qty");
            qty = qty.add(bill2oriQty.getOrDefault(key, BigDecimal.ZERO));
            bill2oriQty.put(key, qty);
        }

        Map<String, BigDecimal> bill2Qty = new HashMap(16);
        String reserveMapping = getSelectFields(entityNumber, true, isRequire);
        String select = StringUtils.isNotBlank(reserveMapping) ? String.format("id,%s", reserveMapping) : "id";
        DataSet dataSet = QueryServiceHelper.queryDataSet("NetChangeTransferOpAction", entityNumber, select, new QFilter[]{new QFilter("id", "in", billIds)}, null);
        Throwable e =null;
        try {
            RowMeta rowMeta = dataSet.getRowMeta();
            for (Row row : dataSet) {
                BigDecimal rQty = null;
                BigDecimal sQty = null;
                Long entryId = 0L;

                Long id = row.getLong("id");
                if (rowMeta.getFieldIndex("rqty", false) >= 0) {
                    rQty = row.getBigDecimal("rqty");
                    sQty = rQty;
                }
                if (rowMeta.getFieldIndex("sqty", false) >= 0) {
                    sQty = row.getBigDecimal("sqty");
                }
                if (rowMeta.getFieldIndex("entryid", false) >= 0) {
                    entryId = row.getLong("entryid");
                }

                BigDecimal qty = isRequire ? rQty : sQty;
                if (qty == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("未找到可用的%1$s-预留%2$s模型的预留映射配置。", "NetChangeOpServiceImpl_1", "mmc-mrp-mservice", new Object[0]),
                            type.getString("name"), isRequire ? ResManager.loadKDString("需求", "NetChangeOpServiceImpl_2", "mmc-mrp-mservice", new Object[0]) : ResManager.loadKDString("供应", "NetChangeOpServiceImpl_3", "mmc-mrp-mservice", new Object[0])));
                } else {
                    if (entryId == 0L) {
                        entryId = id;
                    }
                    String key = String.format("%s-%s", id, entryId);
                    BigDecimal oriQty = bill2oriQty.getOrDefault(key, BigDecimal.ZERO);
                    if ((qty.compareTo(oriQty) < 0) && (qty.compareTo(BigDecimal.ZERO) >= 0)) {
                        bill2Qty.put(key, oriQty.subtract(qty));
                    }
                }
            }
        }catch (Throwable e1){
            e=e1;
            throw e1;
        }finally {
            if(dataSet!=null){
                if(e!=null){
                    try {
                        dataSet.close();
                    }catch (Throwable e1){
                        e.addSuppressed(e1);
                    }
                }else{
                    dataSet.close();
                }
            }
        }
        List<DynamicObject> updates = new ArrayList(16);
        Map<Long, Map<String, BigDecimal>> parent2reserveQty = new HashMap(16);

        for (Map.Entry<String, BigDecimal> entry : bill2Qty.entrySet()) {
            BigDecimal qty = entry.getValue();
            List<DynamicObject> list = id2bill.getOrDefault(entry.getKey(), Collections.emptyList());
            for (DynamicObject data : list) {
                BigDecimal baseQty = data.getBigDecimal("base_qty");
                String change_type = data.getString("change_type");
                long parentId = data.getLong("parent_id");
                String transfertype = data.getString("transfertype");

                if((parentId>0) && ("2".equals(change_type))){
                    BigDecimal newQty = baseQty.compareTo(qty) >= 0 ? qty : baseQty;
                    Map<String, BigDecimal> transfertype2qty = parent2reserveQty.computeIfAbsent(parentId, k-> new HashMap<>(4));
                    transfertype2qty.put(transfertype, transfertype2qty.getOrDefault(transfertype, BigDecimal.ZERO).add(newQty));
                }

                updates.add(data);
                if (baseQty.compareTo(qty) >= 0) {
                    data.set("base_qty", baseQty.subtract(qty));
                    data.set("qty", baseQty.subtract(qty));
                    break;
                }

                data.set("base_qty", BigDecimal.ZERO);
                data.set("qty", BigDecimal.ZERO);
                qty = qty.subtract(baseQty);
            }
        }

        if (!updates.isEmpty()) {
            SaveServiceHelper.update(updates.toArray(new DynamicObject[0]));
        }

        transferRestoreQty(parent2reserveQty);
    }

    @Override
    public OperationResult[] netChangeCommonOp(String entityNumber, Collection<Long> billIds, String op, OperateOption option) {
        QFilter entityFilter = new QFilter("billobject.number", "=", entityNumber);
        QFilter enableFilter = new QFilter("enable", "=", "1");

        List<OperationResult> operationResults = new ArrayList<>(2);

        if ("msmod_reserve_service_cfg".equals(entityNumber)) {
            operationResults.add(this.netChangeConfigAutoSynOp(billIds));
            return operationResults.toArray(new OperationResult[0]);
        } else if ("msmod_reserve_record".equals(entityNumber)) {
            synNetChangeRecordsByReserve(billIds);
            this.netChangeRecordRelease(new HashSet<>(billIds));
            return operationResults.toArray(new OperationResult[0]);
        }

        DataSet dataSet = QueryServiceHelper.queryDataSet(NetChangeSynServiceImpl.class.getName(), "msplan_reservecfg", "group.number as group, billoperation", new QFilter[]{entityFilter, enableFilter}, null);
        Throwable e =null;
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String group = "";
                if (row.get("group") != null) {
                    group = row.getString("group");
                }

                Set<String> opeSets = this.getOps(row);
                if (!opeSets.contains(op)) {
                    continue;
                }

                switch (group) {
                    case "MMCAutoNetChangeService":
                        operationResults.add(this.netChangeAutoReserveOp(entityNumber, billIds));
                        break;
                    case "MMCUnAutoNetChangeService":
                        operationResults.add(this.netChangeUnAutoReserveOp(entityNumber, billIds));
                        break;
                    case "MMCNetChangeDeleteService":
                        operationResults.add(this.netChangeDeleteReserveOp(entityNumber, billIds));
                        break;
                    case "MMCNetChangeTransferService":
                        operationResults.add(this.netChangeTransferReserveOp(entityNumber, billIds));
                        break;
                    case "MMCAutoNetChangeReleaseService":
                        operationResults.add(this.netChangeReleaseReserveOp(entityNumber, billIds, op, option));
                        break;
                    case "MMCAutoNetChangeURService":
                        operationResults.add(this.netChangeUnReleaseReserveOp(entityNumber, billIds, op, option));
                        break;
                    case "MMCAutoNetChangeAlterService":
                        operationResults.add(this.netChangeAlterOp(entityNumber, billIds));
                        break;
                }
            }
        }catch (Throwable e1){
            e=e1;
            throw e1;
        }finally {
            if(dataSet!=null){
                if(e!=null){
                    try {
                        dataSet.close();
                    }catch (Throwable e1){
                        e.addSuppressed(e1);
                    }
                }else{
                    dataSet.close();
                }
            }
        }
        return operationResults.toArray(new OperationResult[0]);
    }


    public OperationResult netChangeDeleteReserveOp(String entityNumber, Collection<Long> billIds) {
        OperationResult operationResult = new OperationResult();
        operationResult.setSuccess(true);
        try {
            if (StringUtils.isBlank(entityNumber)) {
                throw new KDBizException("entity is empty.");
            }
            QFilter requireFilter = new QFilter("bill_obj", "=", entityNumber);
            requireFilter.and(new QFilter("bill_id", "in", billIds));
            QFilter supplyFilter = new QFilter("bal_obj", "=", entityNumber);
            supplyFilter.and(new QFilter("bal_id", "in", billIds));

            List<Long> recordIds = new ArrayList<>(16);
            Map<Long, Map<String, BigDecimal>> parent2reserveQty = new HashMap(16);
            DataSet dataSet = QueryServiceHelper.queryDataSet("NetChangeDeleteOpAction", "msplan_net_change_record", "id,parent_id,base_qty,change_type,transfertype", new QFilter[]{requireFilter.or(supplyFilter)}, null);
            Throwable e =null;
            try {
                for (Row row : dataSet) {
                    Long id = row.getLong("id");
                    recordIds.add(id);

                    Long parentId = row.getLong("parent_id");
                    String change_type = row.getString("change_type");
                    String transfertype = row.getString("transfertype");
                    if ((parentId>0) && !parentId.equals(id) && (StringUtils.equalsIgnoreCase(change_type, "2"))){
                        BigDecimal baseQty = row.getBigDecimal("base_qty");

                        Map<String, BigDecimal> transfertype2qty = parent2reserveQty.computeIfAbsent(parentId, k-> new HashMap<>(4));
                        BigDecimal qty = transfertype2qty.getOrDefault(transfertype, BigDecimal.ZERO);
                        transfertype2qty.put(transfertype, qty.add(baseQty));
                    }

                }
            }catch (Throwable e1){
                e=e1;
                throw e1;
            }finally {
                if(dataSet!=null){
                    if(e!=null){
                        try {
                            dataSet.close();
                        }catch (Throwable e1){
                            e.addSuppressed(e1);
                        }
                    }else{
                        dataSet.close();
                    }
                }
            }

            DeleteServiceHelper.delete("msplan_net_change_record", new QFilter[]{new QFilter("id", "in", recordIds)});
            transferRestoreQty(parent2reserveQty);
            return operationResult;
        } catch (Exception ex) {
            log.error(String.format("NetChangeDelete_Operate_Error:%s", ex.getMessage()), ex);
            throw ex;
        }
    }

    private void transferRestoreQty(Map<Long, Map<String, BigDecimal>> parent2reserveQty) {
        DynamicObject[] updates = BusinessDataServiceHelper.load(MSPLAN_NET_CHANGE_RECORD, "id,qty,base_qty,bill_obj,bal_obj", new QFilter[]{new QFilter("id", "in", parent2reserveQty.keySet())});
        for (DynamicObject data : updates) {
            Map<String, BigDecimal> transfertype2qty = parent2reserveQty.getOrDefault(data.getLong("id"), new HashMap<>(0));
            DynamicObject bill_obj = data.getDynamicObject("bill_obj");
            DynamicObject bal_obj = data.getDynamicObject("bal_obj");
            String bill_entity = bill_obj==null?"":bill_obj.getString("number");
            String bal_entity = bal_obj==null?"":bal_obj.getString("number");
            boolean isRequire = isTplExtendEntity(bill_entity, MRP_PLANORDERTPL);
            boolean isSupply = isTplExtendEntity(bal_entity, MRP_PLANORDERTPL);

            for (Map.Entry<String, BigDecimal> entry : transfertype2qty.entrySet()) {
                String transfertype = entry.getKey();
                BigDecimal qty = entry.getValue();

                if( (StringUtils.equalsIgnoreCase(transfertype, "0") && isRequire)
                        || (StringUtils.equalsIgnoreCase(transfertype, "1") && isSupply) ){
                    continue;
                }

                data.set("qty", data.getBigDecimal("qty").add(qty));
                data.set("base_qty", data.getBigDecimal("base_qty").add(qty));
            }
        }

        if (updates.length > 0) {
            SaveServiceHelper.update(updates);
        }
    }

    public OperationResult netChangeAutoReserveOp(String entityNumber, Collection<Long> billIds) {
        OperationResult operationResult = new OperationResult();
        operationResult.setSuccess(true);

        try {
            Set<Long> ids = getRecordIdsByRequireBills(entityNumber, billIds);

            INetChangeSynService iNetChangeSynService = new NetChangeSynServiceImpl();
            iNetChangeSynService.syncReserveDatasByRequireIds(billIds);
            netChangeRecordRelease(ids);
        }catch (Exception ex){
            log.error(String.format("NetChangeAutoReserve_Operate_Error:%s", ex.getMessage()), ex);
            throw ex;
        }
        return operationResult;
    }

    public OperationResult netChangeReleaseReserveOp(String entityNumber, Collection<Long> billIds, String op, OperateOption option) {
        OperationResult operationResult = new OperationResult();
        operationResult.setSuccess(true);
        try {
            INetChangeSynService iNetChangeSynService = new NetChangeSynServiceImpl();
            iNetChangeSynService.syncReserveDatasBySupplyBill(entityNumber, billIds, true);
        }catch (Exception ex){
            log.error(String.format("NetChangeReleaseReserve_Operate_Error:%s", ex.getMessage()), ex);
            throw ex;
        }

        return operationResult;
    }

    public OperationResult netChangeTransferReserveOp(String entityNumber, Collection<Long> billIds) {
        OperationResult operationResult = new OperationResult();
        operationResult.setSuccess(true);
        try {
            List<BFRow> list = BFTrackerServiceHelper.loadSourceRowIds(entityNumber, billIds.toArray(new Long[0]), OperateOption.create());
            if (list.isEmpty()) {
                return operationResult;
            }

            MainEntityType billEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);

            QFilter changeTypeFilter = new QFilter("change_type", "=", "2");
            QFilter qtyFilter = new QFilter("base_qty", ">", 0);

            List<DynamicObject> saves = new ArrayList<>(list.size());
            List<DynamicObject> updates = new ArrayList<>(list.size());

            String select = this.getSelectFields(entityNumber);


            Map<String, Map<String, MftStockPram>> entity2Stocks = new HashMap<>(2);
            String orderEntryKey = "treeentryentity";
            String mftStockEntryKey = "stockentry";

            EntityType entryEntity = billEntityType.getAllEntities().get(mftStockEntryKey);
            String bomEntryIdKey = "bomentryid";
            String planOrderEntryKey = "entryentity";
            String planOrderBomEntryIdKey = "entrybomentryid";
            StringBuilder selectFields = new StringBuilder();
            for (BFRow bfRow : list) {
                selectFields.setLength(0);
                selectFields.append(select);

                BFRowId sourceRow = bfRow.getSId();
                BFRowId targetRow = bfRow.getId();
                TableDefine sourceTable = ConvertMetaServiceHelper.loadTableDefine(sourceRow.getTableId());
                TableDefine targetTable = ConvertMetaServiceHelper.loadTableDefine(targetRow.getTableId());


                if (!entityNumber.equalsIgnoreCase(targetTable.getEntityNumber())) {
                    continue;
                }

                //? 由生产工单下推的生产入库单先暂存，之后按来源计划订单分录处理
                if (isTplExtendEntity(targetTable.getEntityNumber(), MPDM_MANUFSTOCKTPL) && isTplExtendEntity(sourceTable.getEntityNumber(), MPDM_MFTBILLTPL)
                        && (entryEntity != null) && (entryEntity.getProperty(bomEntryIdKey) != null)) {
                    Map<String, MftStockPram> mftStockPramMap = entity2Stocks.computeIfAbsent(sourceTable.getEntityNumber(), k -> new HashMap<>(16));
                    mftStockPramMap.put(String.format("%s\u0001%s", sourceRow.getBillId(), sourceRow.getEntryId()),
                            new MftStockPram(targetRow, targetTable, String.format("%s,%s.id as entryid,%s.seq as seq,%s.%s as %s",
                                    select, mftStockEntryKey, mftStockEntryKey, mftStockEntryKey, bomEntryIdKey, bomEntryIdKey)));
                    continue;
                }

                boolean isEntryPush = !StringUtils.equalsIgnoreCase(targetTable.getEntityKey(), targetTable.getEntityNumber());
                QFilter qFilter = new QFilter("id", "=", targetRow.getBillId());
                if (isEntryPush) {
                    //! 分录下推时 seq为分录序号，id为单据id。
                    qFilter.and(new QFilter(String.format("%s.id", targetTable.getEntityKey()), "=", targetRow.getEntryId()));
                    selectFields.append(", ").append(targetTable.getEntityKey()).append(".seq as seq");
                }

                List<TransFerRecordPram> reqs = new ArrayList<>(1);
                List<TransFerRecordPram> sups = new ArrayList<>(1);
                this.initTransFerRecordPram(targetTable.getEntityNumber(), selectFields.toString(), qFilter, reqs, sups);

                if (reqs.isEmpty() || sups.isEmpty()) {
                    continue;
                }

                TransFerRecordPram reqPram = reqs.get(0);
                reqPram.setSourceRow(sourceRow);
                reqPram.setSourceTable(sourceTable);
                reqPram.setTargetRow(targetRow);
                reqPram.setTargetTable(targetTable);
                reqPram.setChangeTypeFilter(changeTypeFilter);
                reqPram.setQtyFilter(qtyFilter);
                reqPram.setFields(requireFields);
                this.initTransFerRecordData(reqPram, "0", saves, updates);

                TransFerRecordPram supPram = sups.get(0);
                supPram.setSourceRow(sourceRow);
                supPram.setSourceTable(sourceTable);
                supPram.setTargetRow(targetRow);
                supPram.setTargetTable(targetTable);
                supPram.setChangeTypeFilter(changeTypeFilter);
                supPram.setQtyFilter(qtyFilter);
                supPram.setFields(supplyFields);
                this.initTransFerRecordData(supPram, "1", saves, updates);
            }


            //? 处理来源生产工单由计划订单下推生成的生产入库单。
            for (Map.Entry<String, Map<String, MftStockPram>> entry : entity2Stocks.entrySet()) {
                String entity = entry.getKey();
                Map<String, MftStockPram> mftStockPramMap = entry.getValue();
                Long[] ids = new Long[mftStockPramMap.size()];
                Long[] entryIds = new Long[mftStockPramMap.size()];
                int i = 0;
                for (String key : mftStockPramMap.keySet()) {
                    String[] str = key.split("\u0001");
                    long billId = Long.parseLong(str[0]);
                    long entryId = Long.parseLong(str[1]);
                    ids[i] = billId;
                    entryIds[i] = entryId;
                    i++;
                }
                List<BFRow> bfRowList = BFTrackerServiceHelper.loadSourceRowIds(entity, orderEntryKey, ids, entryIds, OperateOption.create());
                if (bfRowList.isEmpty()) {
                    continue;
                }

                String selectPlanOrderFields = String.format("%s.id as entryid, %s.%s as %s", planOrderEntryKey, planOrderEntryKey, planOrderBomEntryIdKey, planOrderBomEntryIdKey);
                for (BFRow bf : bfRowList) {
                    BFRowId sourceRow = bf.getSId();
                    MftStockPram mftStockPram = mftStockPramMap.get(String.format("%s\u0001%s", bf.getId().getBillId(), bf.getId().getEntryId()));
                    TableDefine sourceTable = ConvertMetaServiceHelper.loadTableDefine(sourceRow.getTableId());
                    if (mftStockPram == null || !isTplExtendEntity(sourceTable.getEntityNumber(), MRP_PLANORDERTPL)) {
                        continue;
                    }

                    List<TransFerRecordPram> reqs = new ArrayList<>(1);
                    List<TransFerRecordPram> sups = new ArrayList<>(1);

                    QFilter qFilter = new QFilter("id", "=", mftStockPram.stockRow.getBillId());
                    this.initTransFerRecordPram(mftStockPram.stockTable.getEntityNumber(), mftStockPram.selectFields, qFilter, reqs, sups);

                    qFilter.__setValue(sourceRow.getBillId());
                    List<Map<String, Object>> planOrders = getQueryData(sourceTable.getEntityNumber(), selectPlanOrderFields, qFilter);
                    if (planOrders.isEmpty() || reqs.isEmpty()) {
                        continue;
                    }

                    for (Map<String, Object> plan : planOrders) {
                        Long bomEntryId = (Long)plan.get(planOrderBomEntryIdKey);
                        Long planEntryId = (Long)plan.get("entryid");
                        if (bomEntryId == null || planEntryId == null || bomEntryId <= 0 || planEntryId <= 0) {
                            continue;
                        }

                        BFRowId newSourceRow = new BFRowId(sourceRow.getMainTableId(), sourceRow.getBillId(), sourceRow.getTableId(), planEntryId);
                        Iterator<TransFerRecordPram> its = reqs.iterator();
                        while (its.hasNext()) {
                            TransFerRecordPram stockPram = its.next();
                            if (!bomEntryId.equals(stockPram.bomentryid) || (stockPram.entryId == null || stockPram.entryId <= 0)) {
                                continue;
                            }

                            BFRowId targetRow = new BFRowId(mftStockPram.stockRow.getMainTableId(), mftStockPram.stockRow.getBillId(), mftStockPram.stockRow.getTableId(), stockPram.entryId);

                            stockPram.setSourceRow(newSourceRow);
                            stockPram.setSourceTable(sourceTable);
                            stockPram.setTargetRow(targetRow);
                            stockPram.setTargetTable(mftStockPram.stockTable);
                            stockPram.setChangeTypeFilter(changeTypeFilter);
                            stockPram.setQtyFilter(qtyFilter);
                            stockPram.setFields(requireFields);
                            this.initTransFerRecordData(stockPram, "0", saves, updates);
                            its.remove();
                            break;
                        }
                    }
                }
            }

            if (!saves.isEmpty()) {
                SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
            }

            if (!updates.isEmpty()) {
                SaveServiceHelper.update(updates.toArray(new DynamicObject[0]));
            }
        } catch (Exception ex) {
            log.error(String.format("NetChangeTransferReserve_Operate_Error:%s", ex.getMessage()), ex);
            throw ex;
        }

        return operationResult;
    }

    private String getSelectFields(String entityNumber, boolean includeEntry, boolean isRequire) {
        Map<String, String> requireColMap = this.findBillFieldMappings(entityNumber, RESERVE_REQUIRE_MODULE);
        Map<String, String> supplyColMap = this.findBillFieldMappings(entityNumber, RESERVE_SUPPLY_MODULE);

        String reqQtyField = requireColMap.get("bill_entry.base_qty");
        String supplyQtyField = supplyColMap.get("baseqty");
        String rBillnoField = requireColMap.get("bill_no");
        String sBillnoField = supplyColMap.get("billnum");
        String entryIdField = null;

        if (includeEntry) {
            if (isRequire) {
                entryIdField = requireColMap.get("bill_entry");
            } else {
                entryIdField = supplyColMap.get("billentry");
            }
        }

        StringBuilder selectFields = new StringBuilder();
        if (StringUtils.isNotBlank(reqQtyField)) {
            selectFields.append('(').append(reqQtyField).append(") as rqty");
        }

        if ((StringUtils.isNotBlank(supplyQtyField)) && (!selectFields.toString().contains(supplyQtyField))) {
            if (selectFields.length() > 0) {
                selectFields.append(", ");
            }

            selectFields.append('(').append(supplyQtyField).append(") as sqty");
        }

        if ((StringUtils.isNotBlank(rBillnoField)) && !(selectFields.toString().contains(rBillnoField))) {
            if (selectFields.length() > 0) {
                selectFields.append(", ");
            }

            selectFields.append('(').append(rBillnoField).append(") as rbillno");
        }

        if ((StringUtils.isNotBlank(sBillnoField)) && !(selectFields.toString().contains(sBillnoField))) {
            if (selectFields.length() > 0) {
                selectFields.append(", ");
            }

            selectFields.append('(').append(sBillnoField).append(") as sbillno");
        }

        if (StringUtils.isNotBlank(entryIdField)) {
            if (selectFields.length() > 0) {
                selectFields.append(", ");
            }

            selectFields.append(entryIdField).append(".id as entryid");
        }

        return selectFields.toString();
    }

    private String getSelectFields(String entityNumber) {
        return this.getSelectFields(entityNumber, false, true);
    }

    private List<Map<String, Object>> getQueryData(String entityNumber, String selectFields, QFilter qFilter) {
        List<Map<String, Object>> list = new ArrayList<>(2);
        DataSet dataSet = QueryServiceHelper.queryDataSet("NetChangeTransferOpAction", entityNumber, selectFields, new QFilter[]{qFilter}, null);
        Throwable e =null;
        try {
            RowMeta rowMeta = dataSet.getRowMeta();
            for (Row row : dataSet) {
                list.add(rowMeta.toMap(row));
            }
        }catch (Throwable e1){
            e=e1;
            throw e1;
        }finally {
            if(dataSet!=null){
                if(e!=null){
                    try {
                        dataSet.close();
                    }catch (Throwable e1){
                        e.addSuppressed(e1);
                    }
                }else{
                    dataSet.close();
                }
            }
        }
        return list;
    }


    private void initTransFerRecordPram(String entityNumber, String selectFields, QFilter qFilter, List<TransFerRecordPram> reqs, List<TransFerRecordPram> sups) {
        BigDecimal rQty = null;
        BigDecimal sQty = null;
        String rbillno = "";
        String sbillno = "";
        int seq = 0;
        Long entryId = 0L;
        Long bomentryid = 0L;
        for (Map<String, Object> map : getQueryData(entityNumber, selectFields, qFilter)) {
            if (map.containsKey("rqty")) {
                rQty = (BigDecimal) map.get("rqty");
                sQty = rQty;
            }

            if (map.containsKey("sqty")) {
                sQty = (BigDecimal) map.get("sqty");
            }

            if (map.containsKey("rbillno")) {
                rbillno = (String) map.get("rbillno");
                sbillno = rbillno;
            }

            if (map.containsKey("sbillno")) {
                sbillno = (String) map.get("sbillno");
            }

            if (map.containsKey("seq")) {
                seq = (Integer) map.get("seq");
            }

            if (map.containsKey("entryid")) {
                entryId = (Long) map.get("entryid");
            }

            if (map.containsKey("bomentryid")) {
                bomentryid = (Long) map.get("bomentryid");
            }

            TransFerRecordPram reqPram = new TransFerRecordPram();
            TransFerRecordPram supPram = new TransFerRecordPram();

            reqPram.setSeq(seq);
            reqPram.setQty(rQty);
            reqPram.setBillno(rbillno);
            reqPram.setEntryId(entryId);
            reqPram.setBomentryid(bomentryid);

            supPram.setSeq(seq);
            supPram.setQty(sQty);
            supPram.setBillno(sbillno);
            supPram.setEntryId(entryId);
            supPram.setBomentryid(bomentryid);

            reqs.add(reqPram);
            sups.add(supPram);
        }
    }

    private static class MftStockPram {
        private final BFRowId stockRow;
        private final TableDefine stockTable;
        private final String selectFields;

        public MftStockPram(BFRowId stockRow, TableDefine stockTable, String selectFields) {
            this.stockRow = stockRow;
            this.stockTable = stockTable;
            this.selectFields = selectFields;
        }
    }

    private static class TransFerRecordPram {
        private BFRowId sourceRow;
        private TableDefine sourceTable;
        private BFRowId targetRow;
        private TableDefine targetTable;
        private QFilter changeTypeFilter;
        private QFilter qtyFilter;
        private BigDecimal qty;
        private String billno;
        private int seq;
        private String[] fields;
        private Long entryId;
        private Long bomentryid;

        public TransFerRecordPram() {
        }

        public void setSourceRow(BFRowId sourceRow) {
            this.sourceRow = sourceRow;
        }

        public void setSourceTable(TableDefine sourceTable) {
            this.sourceTable = sourceTable;
        }

        public void setTargetRow(BFRowId targetRow) {
            this.targetRow = targetRow;
        }

        public void setTargetTable(TableDefine targetTable) {
            this.targetTable = targetTable;
        }

        public void setChangeTypeFilter(QFilter changeTypeFilter) {
            this.changeTypeFilter = changeTypeFilter;
        }

        public void setQtyFilter(QFilter qtyFilter) {
            this.qtyFilter = qtyFilter;
        }

        public void setQty(BigDecimal qty) {
            this.qty = qty;
        }

        public void setBillno(String billno) {
            this.billno = billno;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

        public void setFields(String[] fields) {
            this.fields = fields;
        }

        public void setEntryId(Long entryId) {
            this.entryId = entryId;
        }

        public void setBomentryid(Long bomentryid) {
            this.bomentryid = bomentryid;
        }
    }

    private void initTransFerRecordData(TransFerRecordPram pram, String transfertype, List<DynamicObject> saves, List<DynamicObject> updates) {
        if (isNeedTransferRecord(pram)) {
            if (pram.qty == null) {
                DynamicObject type = (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache(pram.targetTable.getEntityNumber(), "bos_entityobject");
                throw new KDBizException(String.format(ResManager.loadKDString("未找到可用的%1$s-预留%2$s模型的预留映射配置。", "NetChangeOpServiceImpl_1", "mmc-mrp-mservice", new Object[0]), type.getString("name"), "0".equals(transfertype) ? ResManager.loadKDString("需求", "NetChangeOpServiceImpl_2", "mmc-mrp-mservice", new Object[0]) : ResManager.loadKDString("供应", "NetChangeOpServiceImpl_3", "mmc-mrp-mservice", new Object[0])));
            }
            if (pram.qty.compareTo(BigDecimal.ZERO) > 0) {
                QFilter qFilterObj = new QFilter(pram.fields[0], "=", pram.sourceTable.getEntityNumber());
                QFilter qFilterBillId = new QFilter(pram.fields[1], "=", pram.sourceRow.getBillId());
                QFilter qFilterBillEntryId = new QFilter(pram.fields[2], "=", pram.sourceRow.getEntryId());
                QFilter qFilterEntryIsNull = new QFilter(pram.fields[2], "=", 0L);

                if (pram.sourceRow.getEntryId().equals(pram.sourceRow.getBillId())) {
                    qFilterBillEntryId.or(qFilterEntryIsNull);
                }
                List<Long> pks = this.getNetChangeRecordIdS(new QFilter[]{pram.qtyFilter, qFilterObj, qFilterBillId, qFilterBillEntryId});

                DynamicObject[] records = BusinessDataServiceHelper.load(pks.toArray(), MetadataServiceHelper.getDataEntityType(MSPLAN_NET_CHANGE_RECORD));
                long[] ids = DB.genGlobalLongIds(records.length);
                int k = 0;
                for (DynamicObject record : records) {
                    if (pram.qty.compareTo(BigDecimal.ZERO) > 0) {
                        BigDecimal changeQty = record.getBigDecimal("base_qty").compareTo(pram.qty) < 0 ? record.getBigDecimal("base_qty") : pram.qty;

                        DynamicObject clone = (DynamicObject) OrmUtils.clone(record, record.getDataEntityType(), true, true);
                        clone.set("id", ids[k++]);
                        clone.set("parent_id", record.get("id"));
                        clone.set("change_type", "2");
                        clone.set("transfertype", transfertype);
                        clone.set("qty", changeQty);
                        clone.set("base_qty", changeQty);
                        clone.set("ori_qty", changeQty);
                        clone.set("create_date", new Date());
                        clone.set("creater_id", RequestContext.get().getCurrUserId());
                        clone.set("creater", BusinessDataServiceHelper.loadSingle(Long.valueOf(RequestContext.get().getCurrUserId()), "bos_user", "id"));

                        DynamicObjectType type = clone.getDynamicObject(pram.fields[0]).getDynamicObjectType();
                        clone.set(pram.fields[0], BusinessDataServiceHelper.loadSingle(pram.targetTable.getEntityNumber(), type));
                        clone.set(String.format("%s_id", pram.fields[0]), pram.targetTable.getEntityNumber());
                        clone.set(pram.fields[1], pram.targetRow.getBillId());
                        clone.set(pram.fields[2], pram.targetRow.getEntryId());
                        clone.set(pram.fields[3], pram.billno);
                        clone.set(pram.fields[4], pram.seq);

                        record.set("qty", record.getBigDecimal("qty").subtract(changeQty));
                        record.set("base_qty", record.getBigDecimal("base_qty").subtract(changeQty));
                        saves.add(clone);
                        updates.add(record);
                        pram.qty = pram.qty.subtract(changeQty);
                    }
                }
            }
        } else {
            log.info(String.format("netChangeTransferReserveOp:%s to %s no need %s transfer : billNo:%s, seq:%s, qty:%s.",
                    pram.sourceTable.getEntityNumber(), pram.targetTable.getEntityNumber(), "0".equals(transfertype) ? "require" : "supply", pram.billno, pram.seq, pram.qty));
        }
    }

    private boolean isNeedTransferRecord(TransFerRecordPram pram) {
        QFilter qFilterObj = new QFilter(pram.fields[0], "=", pram.sourceTable.getEntityNumber());
        QFilter qFilterBillId = new QFilter(pram.fields[1], "=", pram.sourceRow.getBillId());
        QFilter qFilterBillEntryId = new QFilter(pram.fields[2], "=", pram.sourceRow.getEntryId());
        QFilter qFilterEntryIsNull = new QFilter(pram.fields[2], "=", 0L);

        if (pram.sourceRow.getEntryId().equals(pram.sourceRow.getBillId())) {
            qFilterBillEntryId.or(qFilterEntryIsNull);
        }
        Long id = this.getNetChangeRecordId(new QFilter[]{pram.qtyFilter, qFilterObj, qFilterBillId, qFilterBillEntryId});
        if (id.compareTo(0L) > 0) {
            qFilterObj.__setValue(pram.targetTable.getEntityNumber());
            qFilterBillId.__setValue(pram.targetRow.getBillId());
            qFilterBillEntryId = new QFilter(pram.fields[2], "=", pram.targetRow.getEntryId());
            if (pram.targetRow.getEntryId().equals(pram.targetRow.getBillId())) {
                qFilterBillEntryId.or(qFilterEntryIsNull);
            }

            id = this.getNetChangeRecordId(new QFilter[]{pram.changeTypeFilter, qFilterObj, qFilterBillId, qFilterBillEntryId});

            return (id.compareTo(0L) <= 0);
        }

        return false;
    }

    private Long getNetChangeRecordId(QFilter[] qFilters) {
        List<Long> ids = this.getNetChangeRecordIdS(qFilters);
        return ids.isEmpty() ? Long.valueOf(0L) : ids.get(0);
    }

    private List<Long> getNetChangeRecordIdS(QFilter[] qFilters) {
        List<Long> ids = new ArrayList<>(2);

        DataSet dataSet = QueryServiceHelper.queryDataSet("isNeedTransferRecord", MSPLAN_NET_CHANGE_RECORD, "id", qFilters, null);
        Throwable e =null;
        try {
            while (dataSet.hasNext()) {
                ids.add(dataSet.next().getLong(0));
            }
        }catch (Throwable e1){
            e=e1;
            throw e1;
        }finally {
            if(dataSet!=null){
                if(e!=null){
                    try {
                        dataSet.close();
                    }catch (Throwable e1){
                        e.addSuppressed(e1);
                    }
                }else{
                    dataSet.close();
                }
            }
        }
        return ids;
    }

    private Map<String, String> findBillFieldMappings(String formId, String targetFormId) {
        DynamicObject dbColsMap = null;
        if (StringUtils.isNotBlank(formId) && StringUtils.isNotBlank(targetFormId)) {
            QFilter filter = new QFilter("sourcebill", "=", formId);
            filter = filter.and(new QFilter("targetobj", "=", targetFormId));
            filter.and("isenable", "=", Boolean.TRUE);
            dbColsMap = (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache("sbs_billfieldmapping", filter.toArray());
        }

        if (dbColsMap == null) {
            return new HashMap<>();
        }

        String keyCol = "targetobjcol";
        String valCol = "sourcebillcol";

        Map<String, String> tempBalColMap = new HashMap<>(16);
        MainEntityType billType = MetadataServiceHelper.getDataEntityType(formId);
        DynamicObjectCollection rows = dbColsMap.getDynamicObjectCollection("colsmap");
        for (DynamicObject row : rows) {
            String val = row.getString(valCol);
            if ((StringUtils.isBlank(val)) || ("1".equals(row.getString("selectvalue")))) {
                String formula = row.getString("formula_tag");
                Map<String, String> formulaMap = (Map) SerializationUtils.fromJsonString(formula, Map.class);
                val = formulaMap.get("expression");
                if (StringUtils.isBlank(val)) {
                    tempBalColMap.put(row.getString(keyCol), val);
                    continue;
                }

                val = this.handleForMulaField(billType, val, (String) null);
            }

            tempBalColMap.put(row.getString(keyCol), val);
        }

        return tempBalColMap;
    }

    private String handleForMulaField(MainEntityType billType, String val, String sym) {
        if (StringUtils.isBlank(sym)) {
            sym = "\\+";
        }

        String[] addSpl = val.split(sym);

        for (int i = 0; i < addSpl.length; ++i) {
            String key = addSpl[i].trim();
            String[] split = key.split("-");
            if (split.length > 1) {
                addSpl[i] = this.handleForMulaField(billType, key, "-");
            } else {
                IDataEntityProperty prop = billType.findProperty(key);
                IDataEntityType parent = prop.getParent();
                if (parent instanceof EntryType) {
                    addSpl[i] = parent.getName() + '.' + key;
                }
            }
        }
        //? append all fields
        StringBuilder sb = new StringBuilder(addSpl[0]);
        for (int i = 1; i < addSpl.length; ++i) {
            sb.append("\\+".equals(sym) ? "+" : sym).append(addSpl[i]);
        }

        return sb.toString();
    }

    public OperationResult netChangeUnAutoReserveOp(String entityNumber, Collection<Long> billIds) {
        OperationResult operationResult = new OperationResult();
        operationResult.setSuccess(true);
        try {
            Set<Long> ids = getRecordIdsByRequireBills(entityNumber, billIds);

            INetChangeSynService iNetChangeSynService = new NetChangeSynServiceImpl();
            iNetChangeSynService.syncReserveDatasByRequireIds(billIds);
            netChangeRecordRelease(ids);
        }catch (Exception ex){
            log.error(String.format("NetChangeUnAutoReserve_Operate_Error:%s", ex.getMessage()), ex);
            throw ex;
        }
        return operationResult;
    }

    private Set<Long> getRecordIdsByRequireBills(String entityNumber, Collection<Long> billIds) {
        Set<Long> ids = new HashSet<>(16);
        QFilter requireFilter = new QFilter("bill_obj", "=", entityNumber);
        requireFilter.and(new QFilter("bill_id", "in", billIds));
        DataSet dataSet = QueryServiceHelper.queryDataSet("NetChangeDeleteOpAction", "msplan_net_change_record", "id", new QFilter[]{requireFilter}, null);
        Throwable e =null;
        try {
            for (Row row : dataSet) {
                Long id = row.getLong("id");
                ids.add(id);
            }
        }catch (Throwable e1){
            e=e1;
            throw e1;
        }finally {
            if(dataSet!=null){
                if(e!=null){
                    try {
                        dataSet.close();
                    }catch (Throwable e1){
                        e.addSuppressed(e1);
                    }
                }else{
                    dataSet.close();
                }
            }
        }
        return ids;
    }

    private void netChangeRecordRelease(Set<Long> recordIds) {
        QFilter filter = new QFilter("id", "in", recordIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet("NetChangeDeleteOpAction", MSPLAN_NET_CHANGE_RECORD, "id", new QFilter[]{filter}, null);
        Throwable e =null;
        try {
            for (Row row : dataSet) {
                recordIds.remove(row.getLong("id"));
            }
        }catch (Throwable e1){
            e=e1;
            throw e1;
        }finally {
            if(dataSet!=null){
                if(e!=null){
                    try {
                        dataSet.close();
                    }catch (Throwable e1){
                        e.addSuppressed(e1);
                    }
                }else{
                    dataSet.close();
                }
            }
        }


        if (recordIds.isEmpty()) {
            return;
        }

        QFilter changeType = new QFilter("change_type", "in", new String[]{"2", "4"});
        //? 按parent_id查找已删除记录的下级记录
        filter = new QFilter("parent_id", "in", recordIds);

        Set<Long> deleteIds = new HashSet(4);

        DataSet dataSet1 = QueryServiceHelper.queryDataSet("NetChangeDeleteOpAction", MSPLAN_NET_CHANGE_RECORD, "id", new QFilter[]{filter, changeType}, null);
        Throwable e1 =null;
        try {
            for (Row row : dataSet1) {
                deleteIds.add(row.getLong("id"));
            }
        }catch (Throwable e2){
            e1=e2;
            throw e2;
        }finally {
            if(dataSet1!=null){
                if(e1!=null){
                    try {
                        dataSet1.close();
                    }catch (Throwable e2){
                        e1.addSuppressed(e2);
                    }
                }else{
                    dataSet1.close();
                }
            }
        }


        if (!deleteIds.isEmpty()) {
            DeleteServiceHelper.delete(MSPLAN_NET_CHANGE_RECORD, new QFilter[]{new QFilter("id", "in", deleteIds)});
            netChangeRecordRelease(deleteIds);
        }
    }

    public OperationResult netChangeUnReleaseReserveOp(String entityNumber, Collection<Long> billIds, String op, OperateOption option) {
        OperationResult operationResult = new OperationResult();
        operationResult.setSuccess(true);
        try {
            INetChangeSynService iNetChangeSynService = new NetChangeSynServiceImpl();
            iNetChangeSynService.syncReserveDatasBySupplyBill(entityNumber, billIds, false);
        }catch (Exception ex){
            log.error(String.format("NetChangeUnReleaseReserve_Operate_Error:%s", ex.getMessage()), ex);
            throw ex;
        }

        return operationResult;
    }

    public OperationResult netChangeConfigAutoSynOp(Collection<Long> billIds) {
        OperationResult operationResult = new OperationResult();
        operationResult.setSuccess(true);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("msmod_reserve_service_cfg");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(billIds.toArray(), mainEntityType);
        List<String> billTypeList = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject data : dynamicObjects) {
            if (data.get("billobject") != null) {
                billTypeList.add(data.getString("billobject.id"));
            }
        }

        QFilter netChangeDeleteFilter = new QFilter("billobject", "in", billTypeList);
        QFilter statusFilter = new QFilter("status", "=", 'C');
        QFilter resourceTypeFilter = new QFilter("resourcetype", "=", '1');
        QFilter groupFilter = new QFilter("group", "in", new Long[]{1402037881861730304L, 1402139266611416064L, 1402139420131331072L, 1402139574834039808L, 1402856110217534464L});

        INetChangeSynService iNetChangeSynService = new NetChangeSynServiceImpl();
        iNetChangeSynService.syncCfgDatas(new QFilter[]{netChangeDeleteFilter, statusFilter, resourceTypeFilter}, null, new QFilter[]{netChangeDeleteFilter, groupFilter}, false);
        return operationResult;
    }

    public static boolean isTplExtendEntity(String entityNumber, String tplNumber) {
        String oqlTpl = "select fid from T_META_ENTITYDESIGN where fnumber = ?";
        String tplId = "";
        DataSet dataSet = DB.queryDataSet("isManufStockExtendEntity", DBRoute.meta, oqlTpl, new Object[]{tplNumber});
        Throwable e =null;
        try {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                tplId = row.getString("fid");
            }
        }catch (Throwable e1){
            e=e1;
            throw e1;
        }finally {
            if(dataSet!=null){
                if(e!=null){
                    try {
                        dataSet.close();
                    }catch (Throwable e1){
                        e.addSuppressed(e1);
                    }
                }else{
                    dataSet.close();
                }
            }
        }
        return isTplExtendEntityByTplId(entityNumber, tplId);
    }

    public static boolean isTplExtendEntityByTplId(String entityNumber, String tplId) {
        String oql = "select fparentid from T_META_ENTITYDESIGN where fnumber = ?";

        DataSet dataSet = DB.queryDataSet("isManufStockExtendEntity", DBRoute.meta, oql, new Object[]{entityNumber});
        Throwable e =null;
        try{
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                String fparentid = row.getString("fparentid");
                return isTplExtendEntityById(fparentid, tplId);
            } else {
                return false;
            }
        }catch (Throwable e1){
            e=e1;
            throw e1;
        }finally {
            if(dataSet!=null){
                if(e!=null){
                    try {
                        dataSet.close();
                    }catch (Throwable e1){
                        e.addSuppressed(e1);
                    }
                }else{
                    dataSet.close();
                }
            }
        }
    }

    private static boolean isTplExtendEntityById(String id, String tplId) {
        if (StringUtils.isBlank(id)) {
            return false;
        }

        //! 判断是由指定模型扩展而来
        if (tplId.equals(id)) {
            return true;
        }

        String oql = "select fparentid from T_META_ENTITYDESIGN where fid = ?";
        DataSet dataSet = DB.queryDataSet("isManufStockExtendEntityById", DBRoute.meta, oql, new Object[]{id});
        Throwable e =null;
        try{
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                String fparentid = row.getString("fparentid");
                return isTplExtendEntityById(fparentid, tplId);
            }
        }catch (Throwable e1){
            e=e1;
            throw e1;
        }finally {
            if(dataSet!=null){
                if(e!=null){
                    try {
                        dataSet.close();
                    }catch (Throwable e1){
                        e.addSuppressed(e1);
                    }
                }else{
                    dataSet.close();
                }
            }
        }
        return false;
    }

    private static void synNetChangeRecordsByReserve(Collection<Long> billIds) {
        INetChangeSynService netChangeSynService = new NetChangeSynServiceImpl();
        if (!billIds.isEmpty()) {
            netChangeSynService.syncReserveDatasByIds(billIds);
        }
    }

    private Set<String> getOps(Row row) {
        Set<String> opeSets = new HashSet(16);
        if ((row.get("billoperation") != null) && (!StringUtils.isBlank(row.getString("billoperation")))) {
            String[] billoperations = row.getString("billoperation").split("[,]");

            for (String billoperation : billoperations) {
                if (!StringUtils.isBlank(billoperation)) {
                    opeSets.add(billoperation);
                }
            }
        }
        return opeSets;
    }

}
