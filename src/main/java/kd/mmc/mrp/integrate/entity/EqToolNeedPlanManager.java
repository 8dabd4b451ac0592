/*
 * Builds tool demand plan bills (msplan_toolneedplan) from MRP resource supply data and from task
 * models keyed by project, then inserts them. saveBill drives the flow: getGkinfo collects work
 * card ids from the supply grid and adds to each card its process groups, tool lines and start/end
 * milestone ids; getProjectAllWorkCard2 asks a remote service for each project's work cards and
 * work orders; getOrderNumber caches the bill numbers of those orders in the ordernumber field.
 * MergerToolAndTask then matches cards to project tasks through shared milestone ids. getNewBill
 * and getBillTask fill one bill per project; MergerToolAndTask then assigns coded bill numbers,
 * writes the step log and inserts the bills. The order-number cache has to be filled before
 * merging, because getNewBill reads it.
 */
package kd.mmc.mrp.integrate.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.model.table.GridData;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;
import kd.mmc.mrp.res.RESErrorMessageUtil;
import kd.mmc.mrp.utils.MRPUtil;

public class EqToolNeedPlanManager {
    /**
     * Shared ORM handle, used both to create new plan objects and to insert the finished list.
     */
    ORM orm = ORM.create();

    private static final Log LOG = LogFactory.getLog(EqToolNeedPlanManager.class);

    /**
     * Maps order id to bill number; filled by getOrderNumber and read by getNumberByorderid while
     * rows are built. Entries are never removed, so numbers from earlier saveBill calls on the
     * same instance remain.
     */
    private HashMap<Long, String> ordernumber = new HashMap<>();

    /**
     * reqdata is keyed by project id; those keys are sent to the work card service and matched
     * again in MergerToolAndTask. When getGkinfo returns null or the service returns no cards,
     * nothing is saved.
     */
    public void saveBill(Map<Long, EqNeedPlanModel> reqdata, AbstractResModelDataTable SupplyData,
        IMRPExecuteLogRecorder lr, Long logid) {
        // 获取工序卡对应的工序组、瓶颈及工艺装备信息
        Map<Long, EqToolNeedPlanModel> gkinfo = getGkinfo(SupplyData, lr);
        // Maps project id to every work card id the service returned for it; this decides which
        // cards belong to a project.
        HashMap<Long, Set<Long>> projectAllWorkCard = new HashMap<>(10);
        // Maps project id to card id to work order ids; a card seen in several rows collects all
        // its orders, e.g. rows (card 7, order 11) and (card 7, order 12) give 7 -> {11, 12}.
        HashMap<Long, HashMap<Long, Set<Long>>> projectCardAllOrder = new HashMap<>(50);

        // All order ids across projects, so their bill numbers are fetched in one query.
        Set<Long> setorder = new HashSet<>(200);

        // 获取任务所有工序卡片
        if (!reqdata.keySet().isEmpty()) {
            HashMap<Long, List<Map<String, Object>>> prjcardorder = getProjectAllWorkCard2(reqdata.keySet());

            Iterator<Entry<Long, List<Map<String, Object>>>> resitem = prjcardorder.entrySet().iterator();
            while (resitem.hasNext()) {
                Entry<Long, List<Map<String, Object>>> itemprj = resitem.next();
                Long prjid = itemprj.getKey();

                // Looked up once per project; after the first row creates the map, the variable
                // holds it, so later rows of the same project take the else branch.
                HashMap<Long, Set<Long>> cardandorder = projectCardAllOrder.get(prjid);
                Set<Long> cardidset = new HashSet<>(20);
                for (Map<String, Object> xitem : itemprj.getValue()) {
                    // The service response is cast directly, so workCardId and workOrderId must
                    // hold Long values.
                    Long cardid = (Long)xitem.get("workCardId");
                    cardidset.add(cardid);
                    Long orderid = (Long)xitem.get("workOrderId");

                    Set<Long> orderidset = new HashSet<>(20);
                    setorder.add(orderid);
                    if (cardandorder == null) {
                        cardandorder = new HashMap<>();
                        orderidset.add(orderid);
                        cardandorder.put(cardid, orderidset);
                        projectCardAllOrder.put(prjid, cardandorder);
                    } else {
                        orderidset = cardandorder.get(cardid);
                        if (orderidset == null) {
                            orderidset = new HashSet<>(20);
                            cardandorder.put(cardid, orderidset);
                        }
                        orderidset.add(orderid);
                    }
                }
                projectAllWorkCard.put(prjid, cardidset);
            }
        }

        if (setorder != null) {
            // Must run before merging, since getNewBill resolves order numbers from the cache this
            // fills.
            getOrderNumber(setorder);
        }

        // Merging needs card info and at least one project with cards; a null gkinfo means the
        // supply grid gave no usable card ids.
        if (projectAllWorkCard != null && !projectAllWorkCard.isEmpty() && gkinfo != null) {
            // 合并并保存工装需求计划
            MergerToolAndTask(gkinfo, reqdata, projectAllWorkCard, projectCardAllOrder, lr);
        }
    }

    private void getOrderNumber(Set<Long> orderlst) {
        // One query for all order ids; ids without a matching pom_mroorder row stay out of the
        // cache.
        DynamicObjectCollection query = QueryServiceHelper.query("pom_mroorder", "id,billno",
            new QFilter[] {new QFilter("id", QCP.in, orderlst)});
        if (query != null) {
            for (DynamicObject item : query) {
                Long id = item.getLong("id");
                String no = item.getString("billno");
                ordernumber.put(id, no);
            }
        }
    }

    /**
     * Returns an empty string for ids not in the cache, including the 0 placeholder used for rows
     * that have no order.
     */
    private String getNumberByorderid(Long orderid) {

        String number = ordernumber.get(orderid);
        if (number == null) {
            number = "";
        }

        return number;
    }

    /**
     * 获取项目下所有工序卡及工单
     *
     * @param projectids 项目id
     * @return Map<项目id,工序卡及工单>
     */
    private HashMap<Long, List<Map<String, Object>>> getProjectAllWorkCard2(Set<Long> projectids) {
        Map<String, Object> customParams = new HashMap<>(2);
        // 查询工序卡及工单
        customParams.put("includeWorkPackWorkCard", true);
        customParams.put("includeInternalWorkCard", true);
        // 所有工序卡及工序单
        Set<Long> setid = new HashSet<>(20);
        // The ids are copied into a new HashSet before being passed to the remote service.
        setid.addAll(projectids);
        Object obj =
            DispatchServiceHelper.invokeBizService("mmc", "pmpd", "WorkPackageService", "getWorkCardAndWorkOrderByProject",
                new Object[] {setid, customParams});
        HashMap<String, Object> rdata = new HashMap<>(2);
        // The response is accepted only if it is a HashMap whose success value prints as true in
        // any letter case (a Boolean true or the string TRUE both pass) and whose data is itself a
        // HashMap; every other shape yields an empty map, and saveBill then saves nothing.
        if (obj instanceof HashMap) {
            rdata = (HashMap<String, Object>)obj;
            Object xdata = rdata.get("data");
            Object suc = rdata.get("success");
            if (suc == null || xdata == null || (!"true".equalsIgnoreCase(suc.toString()))) {
                return new HashMap<>();
            } else {
                if (xdata instanceof HashMap) {
                    // Unchecked cast: the data map's keys must be project ids and its values lists
                    // of card/order maps.
                    return (HashMap<Long, List<Map<String, Object>>>)xdata;
                } else {
                    return new HashMap<>();
                }
            }
        } else {
            return new HashMap<>();
        }
    }

    private void MergerToolAndTask(Map<Long, EqToolNeedPlanModel> gkinfo, Map<Long, EqNeedPlanModel> taskinfo,
        HashMap<Long, Set<Long>> projectAllWorkCard, HashMap<Long, HashMap<Long, Set<Long>>> projectCardAllOrder,
        IMRPExecuteLogRecorder lr) {
        // 获取工装需求计划默认单据类型
        Long billtype = getBilltype();

        // 0 is what getBilltype returns when no default bill type row exists; the error goes to
        // the current sub-step and no bill is built.
        if (billtype == 0) {
            lr.updateSubStepLog(lr.getLogIdx(), "entrydetailmsg", RESErrorMessageUtil.getToolbilltypeError());
            return;
        }
        List<DynamicObject> lstob = new ArrayList<>();
        // 开始合并业务资料
        Iterator<Entry<Long, EqNeedPlanModel>> iterator = taskinfo.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Long, EqNeedPlanModel> item = iterator.next();
            // Both lookups use the project id; cardandorderid may be null, in which case
            // getNewBill writes rows with order 0.
            Set<Long> cardset = projectAllWorkCard.get(item.getKey());
            HashMap<Long, Set<Long>> cardandorderid = projectCardAllOrder.get(item.getKey());
            if (cardset != null) {
                // Collects every matching card of this project into one bill; stays null until the
                // first match.
                DynamicObject toolobject = null;
                gkinfo.keySet();
                Iterator<Entry<Long, EqToolNeedPlanModel>> ittool = gkinfo.entrySet().iterator();
                while (ittool.hasNext()) {
                    Entry<Long, EqToolNeedPlanModel> itemtool = ittool.next();
                    // Only cards of this project are considered, and cards without tool lines are
                    // skipped.
                    if (cardset.contains(itemtool.getKey())) {
                        if (itemtool.getValue().getFlsttools().isEmpty()) {
                            continue;
                        }
                        // 标准任务与瓶颈关联,是否取头瓶颈与尾瓶颈
                        // 使用甘特图任务与标准任务进行过滤
                        Set<Long> setStaskid = new HashSet<>(100);
                        // Keeps the start milestone ids that are also standard task ids of this
                        // project, e.g. card milestones {1,2,3} and project standard ids {2,3,9}
                        // give {2,3}.
                        setStaskid.addAll(itemtool.getValue().getFlststone());
                        setStaskid.retainAll(item.getValue().getFlststandtaskid());

                        Set<Long> setEtaskid = new HashSet<>(100);
                        setEtaskid.addAll(itemtool.getValue().getFlststoneend());
                        setEtaskid.retainAll(item.getValue().getFlststandtaskid());

                        // A card joins the bill only if at least one of its start or end
                        // milestones matches a standard task of the project.
                        if (setStaskid.isEmpty() && setEtaskid.isEmpty()) {
                            continue;
                        }

                        // Passing the current bill back in makes later matching cards append rows
                        // to the same bill instead of starting a new one.
                        toolobject = getNewBill(toolobject, itemtool.getValue(), item.getValue(), billtype,
                            cardandorderid, setStaskid, setEtaskid);
                    }
                }
                if (toolobject != null) {
                    lstob.add(toolobject);
                }
            }
        }
        int i = 0;
        // 获取编码
        int logindex = 0;
        if (lstob.size() > 0) {
            // This fresh object only serves as the template for the code rule and is not inserted.
            DynamicObject newBill = orm.newDynamicObject("msplan_toolneedplan");
            // Numbers are requested in one batch for all bills, using the first bill's org; e.g.
            // three bills get codelst[0], codelst[1] and codelst[2] in list order.
            String[] codelst = CodeRuleServiceHelper.getBatchNumber("msplan_toolneedplan", newBill,
                lstob.get(0).getString("org"), lstob.size());
            for (DynamicObject itemobj : lstob) {
                // When no numbers come back, the bill's own primary key value becomes its bill
                // number.
                if (codelst != null && codelst.length > 0) {
                    itemobj.set("billno", codelst[i]);
                } else {
                    itemobj.set("billno", itemobj.getPkValue().toString());
                }
                i++;
            }

            // The count message goes into a new sub-step at index 1, and sub-step 0 is marked
            // finished; the step log is saved before the bills are inserted.
            ++logindex;
            lr.createSubStepLog(logindex, String.format(RESErrorMessageUtil.gettoolbillCount(), lstob.size()),
                lr.getLogIdx());
            lr.updateSubStepLog(logindex - 1, "entryresult", MRPExecuteStatus.FINISHED.getAlias());
            lr.saveStepLog(false);
            orm.insert(lstob);
        }
    }

    private Long getBilltype() {
        // Reads the default msplan_toolneedplan bill type from the sys route and returns the first
        // fid found, or 0L when there is none.
        return (Long)DB.query(DBRoute.of("sys"),
            "select fid from T_BAS_BILLTYPE where fbillformid ='msplan_toolneedplan' and fisdefault ='1'", rs -> {
                if (rs.next()) {
                    return rs.getLong(1);
                }
                return 0L;
            });
    }

    /**
     * Uses obj as given, or creates it and fills its header from the project's task model when obj
     * is null. It then appends one entry row per (tool line, work order) pair of the card,
     * skipping tool lines whose material id is 0 or less.
     */
    private DynamicObject getNewBill(DynamicObject obj, EqToolNeedPlanModel toolitem, EqNeedPlanModel tasklst,
        Long billtype, HashMap<Long, Set<Long>> cardandorderid, Set<Long> setStaskid, Set<Long> setEtaskid) {
        if (obj == null) {
            obj = orm.newDynamicObject("msplan_toolneedplan");
            // 型号
            obj.set("model", tasklst.getFmodel());
            // 项目
            obj.set("project", tasklst.getFproject());
            // 车间
            obj.set("workcenter", tasklst.getFworkcenter());
            // 组织
            obj.set("org", tasklst.getForgid());
            // 单据类型
            obj.set("billtype", billtype);
            // 数据类型
            obj.set("datasource", "B");
            // 单据状态
            obj.set("billstatus", "A");
            // 工作状态
            obj.set("workstatus", "C");
            // 创建人
            obj.set("creator", UserServiceHelper.getCurrentUserId());
            // 创建时间
            obj.set("createtime", new Date());
            // 更新人
            obj.set("modifier", UserServiceHelper.getCurrentUserId());
            // 更新时间
            obj.set("modifytime", new Date());
        }

        DynamicObjectCollection entrys = obj.getDynamicObjectCollection("entryentity");
        DynamicObjectType sType = entrys.getDynamicObjectType();
        List<EqToolModel> flsttools = toolitem.getFlsttools();
        // seq numbering counts from 1 within this call.
        int indexseq = 0;
        for (EqToolModel item : flsttools) {
            if (item.getFmaterial() <= 0) {
                continue;
            }
            Set<Long> setorderid = new HashSet<>(10);
            if (cardandorderid != null) {
                // Orders are looked up by the tool line's card id; the lookup gives null when the
                // card has no orders.
                setorderid = cardandorderid.get(item.getFgkid());
            }

            List<Long> lstorder = new ArrayList<>(20);
            // Without orders a single row with order id 0 is still written, so each kept tool line
            // yields at least one row; orders {11,12} instead give two rows with seq 1 and 2.
            if (setorderid == null || setorderid.isEmpty()) {
                lstorder.add(0L);
            } else {
                lstorder.addAll(setorderid);
            }
            for (Long orderid : lstorder) {

                ++indexseq;
                // The task span depends only on the project and the matched milestone sets, so
                // every row of this card gets the same start and end.
                billtask billTask = getBillTask(tasklst, setStaskid, setEtaskid);

                DynamicObject entry = new DynamicObject(sType);

                entry.set("seq", indexseq);
                // 开始任务
                entry.set("start", billTask.getStaskname());
                // 开始任务id
                entry.set("starttaskid", billTask.getStaskid());
                // 结束任务
                entry.set("end", billTask.getEtaskname());
                // 结束任务id
                entry.set("endtaskid", billTask.getEtaskid());
                // 使用等级
                entry.set("uselevel", "A");
                entry.set("cardno", item.getFgkid());
                // 工艺装备
                entry.set("resource", item.getFmaterial());
                // 关联工单
                entry.set("checkgbill", getNumberByorderid(orderid));
                // 工单id
                entry.set("checkgbillid", orderid);
                // 供应方类型
                entry.set("suppyidtype", item.getFownertype());
                // 供应方
                entry.set("suppy", item.getFowner());
                // 需求数量
                entry.set("qty", item.getFqty());
                // 单位
                entry.set("unit", item.getFunit());
                // 任务开始时间
                entry.set("stime", billTask.getStime());
                // 任务结束时间
                entry.set("ftime", billTask.getEtime());
                // 工装归属组
                entry.set("toolsub", item.getFtoolgroup());
                // These flags are stored as the strings true and false.
                entry.set("key", "true");
                entry.set("choose", "false");
                // 结果
                entry.set("result", "A");

                entrys.add(entry);
            }
        }
        return obj;
    }

    /**
     * 获取标准任务对应的工序的开始和结束任务
     *
     * @param tasklst
     * @param setStaskid
     * @param setEtaskid
     */
    private billtask getBillTask(EqNeedPlanModel tasklst, Set<Long> setStaskid, Set<Long> setEtaskid) {
        // Entries are first mapped to their start task ids, and every entry carrying one of those
        // ids becomes a candidate. The start side keeps the earliest start time and the end side
        // the latest finish time. If no entry matches a side's set, all entries of the project are
        // candidates for that side.
        billtask bt = new billtask();

        Set<Long> allSid = new HashSet<>();
        Set<Long> allEid = new HashSet<>();

        // Both sets collect start task ids, so the end side is also keyed by each matched entry's
        // start task id.
        for (EqNeedPlanEntryModel item : tasklst.getfEntryModels()) {
            if (setStaskid.contains(item.getFstandardtask())) {
                allSid.add(item.getFstarttaskid());
            }
            if (setEtaskid.contains(item.getFstandardtask())) {
                allEid.add(item.getFstarttaskid());
            }
        }

        // 获取最小开始时间与最大的结束时间
        Boolean findvala = false;
        Boolean findvalb = false;
        for (EqNeedPlanEntryModel item : tasklst.getfEntryModels()) {
            for (Long sid : allSid) {
                if (item.getFstarttaskid().equals(sid)) {
                    if (!findvala) {
                        bt.setStaskname(item.getFstart());
                        bt.setStaskid(item.getFstarttaskid());
                        bt.setStime(item.getFstime());
                        findvala = true;
                    } else {
                        // A candidate replaces the current one only when the stored time is null
                        // or later; e.g. candidates starting on day 3, then day 1, leave the day 1
                        // task.
                        if (bt.getStime() == null || bt.getStime().compareTo(item.getFstime()) > 0) {
                            bt.setStaskname(item.getFstart());
                            bt.setStaskid(item.getFstarttaskid());
                            bt.setStime(item.getFstime());
                            findvala = true;
                        }
                    }
                }
            }
            for (Long eid : allEid) {
                if (item.getFstarttaskid().equals(eid)) {
                    if (!findvalb) {
                        bt.setEtaskname(item.getFstart());
                        bt.setEtaskid(item.getFstarttaskid());
                        bt.setEtime(item.getFftime());
                        findvalb = true;
                    } else {
                        // The end side keeps the candidate with the latest finish time.
                        if (bt.getEtime() == null || bt.getEtime().compareTo(item.getFftime()) < 0) {
                            bt.setEtaskname(item.getFstart());
                            bt.setEtaskid(item.getFstarttaskid());
                            bt.setEtime(item.getFftime());
                            findvalb = true;
                        }
                    }
                }
            }
        }

        // Fallback when no entry's standard task matched: the earliest start over all entries is
        // used; with no entries at all, the start fields stay unset.
        if (allSid.isEmpty()) {
            for (EqNeedPlanEntryModel item : tasklst.getfEntryModels()) {
                if (!findvala) {
                    bt.setStaskname(item.getFstart());
                    bt.setStaskid(item.getFstarttaskid());
                    bt.setStime(item.getFstime());
                    findvala = true;
                } else {
                    if (bt.getStime() == null || bt.getStime().compareTo(item.getFstime()) > 0) {
                        bt.setStaskname(item.getFstart());
                        bt.setStaskid(item.getFstarttaskid());
                        bt.setStime(item.getFstime());
                        findvala = true;
                    }
                }
            }
        }

        // Same fallback for the end side, taking the latest finish time over all entries.
        if (allEid.isEmpty()) {
            for (EqNeedPlanEntryModel item : tasklst.getfEntryModels()) {
                if (!findvalb) {
                    bt.setEtaskname(item.getFstart());
                    bt.setEtaskid(item.getFstarttaskid());
                    bt.setEtime(item.getFftime());
                    findvalb = true;
                } else {
                    if (bt.getEtime() == null || bt.getEtime().compareTo(item.getFftime()) < 0) {
                        bt.setEtaskname(item.getFstart());
                        bt.setEtaskid(item.getFstarttaskid());
                        bt.setEtime(item.getFftime());
                        findvalb = true;
                    }
                }
            }
        }

        return bt;
    }

    /**
     * Each row links a process group to a start milestone and an end milestone through the project
     * phase. Only rows whose phase and process group header are both status C and enabled are
     * kept. The caller must close the DataSet.
     */
    private DataSet QueryStoneAndProcess() {
        StringBuilder sbsql = new StringBuilder();
        // 开始瓶颈：fpremilepostnodeid
        // 结束瓶颈：fpostmilepostnodeid
        // 工序组：fprocessgroupid
        sbsql.append(" select a.fpremilepostnodeid,a.fpostmilepostnodeid,c.fprocessgroupid ");
        sbsql.append(" from t_fmm_mile_phas a inner join ");
        sbsql.append(" t_fmm_propggroup b on b.fprojectphaseid=a.fprojectphaseid ");
        sbsql.append("inner join t_fmm_optgroupd c on b.fid =c.fid ");
        sbsql.append(" where a.fstatus='C' and a.fenable ='1' and b.fstatus ='C' and b.fenable ='1' ");
        return DB.queryDataSet("Mrp-Res-QuerytaskProcess", DBRoute.of("scm"), sbsql.toString());
    }

    /**
     * Returns null when the grid holds no positive card id, or when reading a row throws (for
     * example a missing ENTRYENTITY.BILLID column); in both cases saveBill skips merging.
     */
    private Map<Long, EqToolNeedPlanModel> getGkinfo(AbstractResModelDataTable SupplyData, IMRPExecuteLogRecorder lr) {
        // mpdm_cardtooldemand，工序卡，entryentity,工艺装备分录
        // 工装归属组的ID：toolsubgroup

        GridData reqgd = SupplyData.getSrcDatas();
        Map<String, Integer> reqcolIdx = SupplyData.getColIdx();
        GridData.Grid datasreq = reqgd.getDatas();
        Set<Long> lstresgkid = new HashSet<>(1000);
        for (Object[] data : datasreq) {
            try {
                // Only positive ids are kept; the default 0L given to convert is dropped by the
                // check below.
                Long gkid = MRPUtil.convert(data[reqcolIdx.get("ENTRYENTITY.BILLID")], 0L);
                if (gkid > 0L) {
                    lstresgkid.add(gkid);
                }
            } catch (Exception e) {
                LOG.info(e.getMessage());
                return null;
            }
        }
        if (lstresgkid.isEmpty()) {
            return null;
        }
        // 工序卡与工艺装备
        Map<Long, EqToolNeedPlanModel> gkProcessAndTool = getGkProcessAndTool(lstresgkid);

        // 查询所有工序组与瓶颈
        try (DataSet dSet = QueryStoneAndProcess()) {
            while (dSet.hasNext()) {
                Row srcData = dSet.next();
                Long processid = srcData.getLong("fprocessgroupid");
                Long startid = srcData.getLong("fpremilepostnodeid");
                Long endid = srcData.getLong("fpostmilepostnodeid");

                // Every card whose process groups contain this row's group gets the row's
                // milestone ids, which means all cards are scanned for each row; ids of 0 or less
                // are not added.
                Iterator<Entry<Long, EqToolNeedPlanModel>> iterator = gkProcessAndTool.entrySet().iterator();
                while (iterator.hasNext()) {
                    Entry<Long, EqToolNeedPlanModel> item = iterator.next();
                    if (item.getValue().getFlstproces().contains(processid)) {
                        if (startid > 0) {
                            item.getValue().getFlststone().add(startid);
                        }
                        if (endid > 0) {
                            item.getValue().getFlststoneend().add(endid);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure while reading milestones is only logged; the cards are still returned with
            // whatever milestones were added so far.
            LOG.info(e.getMessage());
        }

        return gkProcessAndTool;
    }

    private Map<Long, EqToolNeedPlanModel> getGkProcessAndTool(Set<Long> lstresgkid) {

        // 分批次获取工序卡数据对应的工序组数据
        Map<Long, EqToolNeedPlanModel> gkProcessAndtool = new HashMap<>(1000);
        // Ids are sent off once the set passes 400, so each full batch holds 401 ids; e.g. 1000
        // ids go out as 401, 401 and 198. The call after the loop sends the remainder, which may
        // be empty.
        Set<Long> ids = new HashSet<>(400);
        for (Long id : lstresgkid) {
            ids.add(id);
            if (ids.size() > 400) {
                gkProcessAndtool.putAll(dbQueryProcessGroup(ids));
                ids = new HashSet<>(400);
            }
        }
        gkProcessAndtool.putAll(dbQueryProcessGroup(ids));

        // 再分批次获取工序卡对应的工艺装备
        List<Long> lstnewgkid = new ArrayList<>(1000);
        // Tool lines are fetched only for cards that came back with at least one process group;
        // other cards drop out here.
        Iterator<Entry<Long, EqToolNeedPlanModel>> iterator = gkProcessAndtool.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Long, EqToolNeedPlanModel> item = iterator.next();
            lstnewgkid.add(item.getKey());
        }
        ids = new HashSet<>(400);
        for (Long id : lstnewgkid) {
            ids.add(id);
            if (ids.size() > 400) {
                // dbQueryTool adds to and returns the map it is given, so the reassignment keeps
                // working on one shared map.
                gkProcessAndtool = dbQueryTool(ids, gkProcessAndtool);
                ids = new HashSet<>(400);
            }
        }
        gkProcessAndtool = dbQueryTool(ids, gkProcessAndtool);

        return gkProcessAndtool;
    }

    /**
     * 根据工序卡获取工序组信息
     * 
     * @param lstgkid 工序卡
     * @return Map< Long, EqToolNeedPlanModel>
     */
    private Map<Long, EqToolNeedPlanModel> dbQueryProcessGroup(Set<Long> lstgkid) {
        // 根据工序卡
        QFilter qFilter = new QFilter("id", QCP.in, lstgkid);
        // Only process entries with a group id above 0 are returned; there is one row per process
        // entry, so a card with several entries collects several groups.
        qFilter.and(new QFilter("processentry.processgroup", QCP.large_than, 0));

        DynamicObjectCollection Processlst =
            QueryServiceHelper.query("mpdm_mrocardroute", "id,processentry.processgroup", new QFilter[] {qFilter});
        Map<Long, EqToolNeedPlanModel> res = new HashMap<>(1000);
        for (DynamicObject item : Processlst) {
            Long gkid = item.getLong("id");
            EqToolNeedPlanModel model = res.get(gkid);
            if (model == null) {
                model = new EqToolNeedPlanModel();
            }
            // 工序组
            model.getFlstproces().add(item.getLong("processentry.processgroup"));
            res.put(gkid, model);
        }
        return res;
    }

    /**
     * 根据工序卡获取工艺装备信息
     * 
     * @param lstgkid 工序卡
     * @return Map< Long, EqToolNeedPlanModel>
     */
    private Map<Long, EqToolNeedPlanModel> dbQueryTool(Set<Long> lstgkid, Map<Long, EqToolNeedPlanModel> res) {
        StringBuilder selectfield = new StringBuilder();
        selectfield.append("id,");
        selectfield.append("workcard,");
        selectfield.append("entryentity.entrymaterial,");
        selectfield.append("entryentity.enrtyunit,");
        selectfield.append("entryentity.entryqty,");
        selectfield.append("entryentity.entryownertype,");
        selectfield.append("entryentity.entryowner,");
        selectfield.append("entryentity.toolsubgroup");

        // 根据工序卡
        DynamicObjectCollection Processlst = QueryServiceHelper.query("mpdm_cardtooldemand", selectfield.toString(),
            new QFilter[] {new QFilter("workcard", QCP.in, lstgkid)});
        for (DynamicObject item : Processlst) {
            // Rows are keyed by the workcard field, one row per tool entry, so each row appends
            // one tool line to that card's model.
            Long gkid = item.getLong("workcard");
            EqToolNeedPlanModel model = res.get(gkid);
            if (model == null) {
                model = new EqToolNeedPlanModel();
                // fgkid is set only on models created here; models built by dbQueryProcessGroup
                // keep the default, and callers use the map key as the card id.
                model.setFgkid(gkid);
            }

            EqToolModel eqitem = new EqToolModel();
            eqitem.setFgkid(gkid);
            eqitem.setFmaterial(item.getLong("entryentity.entrymaterial"));
            eqitem.setFowner(item.getLong("entryentity.entryowner"));
            eqitem.setFownertype(item.getString("entryentity.entryownertype"));
            eqitem.setFqty(item.getBigDecimal("entryentity.entryqty"));
            eqitem.setFtoolgroup(item.getLong("entryentity.toolsubgroup"));
            eqitem.setFunit(item.getLong("entryentity.enrtyunit"));
            model.getFlsttools().add(eqitem);
            res.put(gkid, model);
        }

        return res;
    }

}
