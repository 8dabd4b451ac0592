/*
 * Builds equipment need plan bills from MRP requirement and supply grid tables. getReqMap groups
 * requirement rows into one model per project, and getSupMap groups supply rows under a
 * "type###customer###checktype" key. getSupMap also records each key's work scope details in an
 * instance map that saveBill later reads, so both must run on the same instance, and getSupMap
 * must run before saveBill. setMaxAndMinDate fills each project's date window, which the merge
 * helpers use as fallback times. saveBill then merges supply and other need plan entries into each
 * project and deletes, rebuilds or adjusts the stored bills.
 */
package kd.mmc.mrp.integrate.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.model.table.GridData;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;
import kd.mmc.mrp.res.RESErrorMessageUtil;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * Holds per-run state in supProjectAndworkscope, so each MRP run needs a fresh instance.
 */
public class EqNeedPlanManager {
    /**
     * Shared by modelToDobj, modelToDobjAdv and saveBill to create and insert the bill objects.
     */
    ORM orm = ORM.create();
    // supply key (mrtype###customer###checktype) -> work scope detail ids
    private Map<String, List<Long>> supProjectAndworkscope = new HashMap<>();
    private static final Log LOG = LogFactory.getLog(EqNeedPlanManager.class);

    
    /**
     * Returns one model per project id, keyed by that id; each requirement row becomes one entry
     * of its project's model. The lr argument is not used.
     */
    public Map<Long, EqNeedPlanModel> getReqMap(AbstractResModelDataTable reqtable, IMRPExecuteLogRecorder lr) {
        GridData reqgd = reqtable.getSrcDatas();
        Map<String, Integer> reqcolIdx = reqtable.getColIdx();
        GridData.Grid datasreq = reqgd.getDatas();
        Map<Long, EqNeedPlanModel> eqmap = new HashMap<>();
        Long objprj = null;
        EqNeedPlanModel item = null;
        for (Object[] data : datasreq) {
            // Rows with no project, or a project id of zero or less, add nothing.
            objprj = MRPUtil.convert(data[reqcolIdx.get("ENTRYENTITY.PROJECTNUMBER")], Long.valueOf(0L));
            if (objprj <= 0L) {
                continue;
            }
            item = eqmap.get(objprj);
            // The project master data is queried only once, on the first row of each project;
            // later rows of the same project reuse the cached model.
            if (item == null) {
                item = new EqNeedPlanModel();
                eqmap.put(objprj, item);
                item.setFproject(objprj);
                item.setFproject(objprj);
                DynamicObjectCollection proinfo = QueryServiceHelper.query("pmpd_project",
                        "id,customer,workscope,fixlevel,fixdevicetype,workcenter",
                        new QFilter[] { new QFilter("id", "=", objprj) });
                if (!proinfo.isEmpty()) {
                    item.setFcustomer(((DynamicObject) proinfo.get(0)).getLong("customer"));
                    item.setFchecktype(((DynamicObject) proinfo.get(0)).getLong("fixlevel"));
                    item.setFworkscope(((DynamicObject) proinfo.get(0)).getLong("workscope"));
                    item.setFmodel(((DynamicObject) proinfo.get(0)).getLong("fixdevicetype"));
                    item.setFworkcenter(((DynamicObject) proinfo.get(0)).getLong("workcenter"));
                }
            }
            Long cobj = MRPUtil.convert(data[reqcolIdx.get("ENTRYENTITY.PMPDENTID")], Long.valueOf(0L));
            Long bobj = MRPUtil.convert(data[reqcolIdx.get("ENTRYENTITY.BILLID")], Long.valueOf(0L));
            // The org is read from each row until one yields a positive id, so the first row with
            // a positive org decides it.
            if (item.getForgid() <= 0L) {
                Long orgid = MRPUtil.convert(data[reqcolIdx.get("ENTRYENTITY.PRODUCTIONORGUNIT")].toString(),
                        Long.valueOf(0L));
                item.setForgid(orgid);
            }
            EqNeedPlanEntryModel entitem = new EqNeedPlanEntryModel();
            item.getfEntryModels().add(entitem);
            entitem.setFpmpdentid(cobj);
            String taskname = MRPUtil.convert(data[reqcolIdx.get("ENTRYENTITY.PROJECTTASK")], "");
            entitem.setFstart(taskname);
            entitem.setFstarttaskid(bobj);
            Long standid = MRPUtil.convert(data[reqcolIdx.get("ENTRYENTITY.STANDARDTASK")], Long.valueOf(0L));
            entitem.setFstandardtask(standid);
            // Every standard task id is recorded, zero included, with no de-duplication.
            item.getFlststandtaskid().add(standid);

            // The date columns are converted to a long and used as epoch milliseconds; a missing
            // or non-positive value falls back to the current time. Every requirement entry
            // therefore ends up with non-null start and finish times.
            Long SDate = MRPUtil.convert(data[reqcolIdx.get("ENTRYENTITY.STARTDATE")], Long.valueOf(0L));

            if (SDate > 0L) {
                entitem.setFstime(new Date(SDate));
            } else {
                entitem.setFstime(new Date());
            }
            Long EDate = MRPUtil.convert(data[reqcolIdx.get("ENTRYENTITY.ENDDATE")], Long.valueOf(0L));
            if (EDate > 0L) {
                entitem.setFftime(new Date(EDate));
            } else {
                entitem.setFftime(new Date());
            }

        }
        return eqmap;
    }

    
    /**
     * Groups supply rows by the key "mrtype###customer###checktype"; for example, mrtype 5,
     * customer 0 and checktype 7 give "5###0###7". If any key column fails to convert, the whole
     * method returns null instead of a partial map.
     */
    public Map<String, List<EqNeedPlanEntryModel>> getSupMap(AbstractResModelDataTable suptable,
            IMRPExecuteLogRecorder lr) {
        GridData supgd = suptable.getSrcDatas();
        Map<String, Integer> supcolIdx = suptable.getColIdx();
        GridData.Grid datassup = supgd.getDatas();
        Map<String, List<EqNeedPlanEntryModel>> supmap = new HashMap<>();
        // Local cache from spec project to work scope id, so each spec project is queried once per
        // call.
        Map<Long, Long> specprojectAndworkscope = new HashMap<>();
        for (Object[] data : datassup) {
            Long itemmrtype = 0L;
            Long cust = 0L;
            Long checktype = 0L;
            try {
                itemmrtype = MRPUtil.convert(data[supcolIdx.get("ENTRYENTITY.MRTYPE")], Long.valueOf(0L));
                cust = MRPUtil.convert(data[supcolIdx.get("ENTRYENTITY.CUSTOMER")], Long.valueOf(0L));
                checktype = MRPUtil.convert(data[supcolIdx.get("ENTRYENTITY.CHECKTYPE")], Long.valueOf(0L));
            } catch (Exception e) {
                LOG.info(e.getMessage());
                return null;
            }
            // A row is skipped only when all three key parts are zero or less; one positive part
            // is enough to keep it.
            if (itemmrtype <= 0 && cust <= 0L && checktype <= 0L) {
                continue;
            }
            StringBuilder combinkey = new StringBuilder();
            combinkey.append(itemmrtype);
            combinkey.append("###");
            combinkey.append(cust);
            combinkey.append("###");
            combinkey.append(checktype);

            EqNeedPlanEntryModel entitem = new EqNeedPlanEntryModel();
            List<EqNeedPlanEntryModel> listentry = supmap.get(combinkey.toString());

            if (listentry == null) {
                listentry = new ArrayList<>();
                supmap.put(combinkey.toString(), listentry);
            }
            listentry.add(entitem);
            // The start and end ids hold requirement entry ids (pmpdentid), which MergerEntry
            // matches against the requirement entries.
            Long staskid = MRPUtil.convert(data[supcolIdx.get("ENTRYENTITY.STARTID")], Long.valueOf(0L));
            entitem.setFpmpdentid(staskid);

            Long etaskid = MRPUtil.convert(data[supcolIdx.get("ENTRYENTITY.ENDID")], Long.valueOf(0L));
            entitem.setFendpmpdentid(etaskid);

            BigDecimal qty = MRPUtil.convert(data[supcolIdx.get("ENTRYENTITY.QTY")], BigDecimal.valueOf(0L));
            entitem.setFqty(qty);
            Long unitid = MRPUtil.convert(data[supcolIdx.get("ENTRYENTITY.PRODUNIT")], Long.valueOf(0L));
            entitem.setFunit(unitid);
            Long resouce = MRPUtil.convert(data[supcolIdx.get("ENTRYENTITY.RESOUCE")], Long.valueOf(0L));

            BigDecimal usetime = MRPUtil.convert(data[supcolIdx.get("ENTRYENTITY.DURATION")],
                    BigDecimal.valueOf(0L));
            BigDecimal plantime = MRPUtil.convert(data[supcolIdx.get("ENTRYENTITY.PLANTIME")],
                    BigDecimal.valueOf(0L));

            Long specproject = MRPUtil.convert(data[supcolIdx.get("ENTRYENTITY.SPECPORJECT")],
                    Long.valueOf(0L));
            entitem.setFplantime(plantime);
            entitem.setFspecproject(specproject);
            entitem.setFusetime(usetime);
            entitem.setFresource(resouce);
            entitem.setFcustomer(cust);
            entitem.setFchecktype(checktype);
            // Only rows with a positive spec project get a work scope. A spec project that is
            // missing from the table leaves the entry's work scope unset and the key unregistered.
            if (specproject > 0L) {
                Long workscopeid = specprojectAndworkscope.get(specproject);
                if (workscopeid == null) {
                    DynamicObjectCollection specinfo = QueryServiceHelper.query("mpdm_specproject", "id,workinfo",
                            new QFilter[] { new QFilter("id", "=", specproject) });
                    if (!specinfo.isEmpty()) {
                        workscopeid = ((DynamicObject) specinfo.get(0)).getLong("workinfo");
                        specprojectAndworkscope.put(specproject, workscopeid);
                    }
                }
                if (workscopeid != null) {
                    entitem.setFworkscope(workscopeid);
                    // The first resolved work scope under a key decides that key's detail list;
                    // later rows with the same key do not replace it.
                    List<Long> workscopelist = supProjectAndworkscope.get(combinkey.toString());
                    if (workscopelist == null) {
                        workscopelist = getWorkScopeDetail(entitem.getFworkscope());
                        supProjectAndworkscope.put(combinkey.toString(), workscopelist);
                    }
                }
            }

        }
        return supmap;
    }

    /**
     * Returns the fbasedataid values of the work scope's detail rows, or an empty list when the
     * scope has none.
     */
    private List<Long> getWorkScopeDetail(Long WorkScopeid) {
        return (List) DB.query(DBRoute.of("scm"),
                "select fbasedataid from t_mpdm_wrokscp_detail where fid=?", new Object[] { WorkScopeid }, rs -> {
                    List<Long> lstid = new ArrayList<Long>(20);
                    while (rs.next()) {
                        lstid.add(rs.getLong(1));
                    }
                    return lstid;
                });
    }

    
    /**
     * Sets each project's maxdate to the latest finish time and mindate to the earliest start time
     * among its entries. The comparisons start from the model's current maxdate and mindate, which
     * must already be non-null.
     */
    public void setMaxAndMinDate(Map<Long, EqNeedPlanModel> reqmap) {
        Iterator<Map.Entry<Long, EqNeedPlanModel>> iterator = reqmap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, EqNeedPlanModel> item = iterator.next();
            EqNeedPlanModel value = item.getValue();
            List<EqNeedPlanEntryModel> EntryModels = value.getfEntryModels();
            Boolean findvala = false;
            Boolean findvalb = false;
            if (EntryModels.size() > 0) {
                for (EqNeedPlanEntryModel entryitem : EntryModels) {
                    if (entryitem.getFftime() != null) {
                        if (value.getMaxdate().compareTo(entryitem.getFftime()) < 0) {
                            value.setMaxdate(entryitem.getFftime());
                            findvala = true;
                        }
                    }
                    if (entryitem.getFstime() != null) {
                        if (value.getMindate().compareTo(entryitem.getFstime()) > 0) {
                            value.setMindate(entryitem.getFstime());
                            findvalb = true;
                        }
                    }
                }
            }
            // If no entry moved a bound, for example when a project has no entries, that bound is
            // set to a fixed far date: 2099-12-31 for the max and 1900-01-01 for the min.
            if (!findvala) {
                value.setMaxdate(value.stringToDate("2099-12-31"));
            }
            if (!findvalb) {
                value.setMindate(value.stringToDate("1900-01-01"));
            }
        }
    }

    
    /**
     * Runs in two passes. The first merges supply and other need plan entries into each project
     * model. The second decides per project whether to skip it, replace its bills or write an
     * adjustment bill. Returns false only when no default bill type exists.
     */
    public Boolean saveBill(Map<Long, EqNeedPlanModel> reqmap, Map<String, List<EqNeedPlanEntryModel>> supmap,
            IMRPExecuteLogRecorder lr, Long logId) {
        Long billtype = getBilltype();
        // getBilltype yields 0 when no default bill type row exists for the form; nothing is
        // deleted or saved in that case.
        if (billtype == 0L) {
            lr.updateSubStepLog(lr.getLogIdx(), "entrydetailmsg", RESErrorMessageUtil.getbilltypeError());
            return false;
        }

        Iterator<Map.Entry<Long, EqNeedPlanModel>> iterator = reqmap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, EqNeedPlanModel> item = iterator.next();
            // The lookup key is built from the project's model, customer and check type. It must
            // equal the supply key built in getSupMap from the type, customer and check type
            // columns.
            StringBuilder mergerkey = new StringBuilder();
            mergerkey.append(item.getValue().getFmodel());
            mergerkey.append("###");
            mergerkey.append(item.getValue().getFcustomer());
            mergerkey.append("###");
            mergerkey.append(item.getValue().getFchecktype());
            List<EqNeedPlanEntryModel> supentrylst = supmap.get(mergerkey.toString());
            if (supentrylst != null) {
                List<Long> supworkscopedetail = supProjectAndworkscope.get(mergerkey.toString());
                // When the supply key has work scope details, the project is merged only if its
                // own work scope details contain all of them. Matching supply entries that carry a
                // spec project are then marked with source type "1".
                if (supworkscopedetail != null) {
                    Long workscopeid = item.getValue().getFworkscope();
                    List<Long> reqworkscopedetail = getWorkScopeDetail(workscopeid);
                    // skip the project when its work scope does not cover the supply's work scope
                    if (!reqworkscopedetail.containsAll(supworkscopedetail)) {
                        continue;
                    } else {
                        for (EqNeedPlanEntryModel supitem : supentrylst) {
                            if (supitem.getFspecproject() > 0L) {
                                supitem.setFsourcetype("1");
                            }

                        }
                    }
                }
                // This keeps the original requirement list. MergerOtherEntry below matches against
                // it even after setfEntryModels replaces the project's entries.
                List<EqNeedPlanEntryModel> reqentrylst = item.getValue().getfEntryModels();
                if (reqentrylst.size() <= 0) {
                    // With no requirement entries, the supply entries are added as they are,
                    // without the task or time mapping that MergerEntry applies.
                    item.getValue().getfEntryModels().addAll(supentrylst);
                } else {
                    // The merged list replaces the requirement entries, so the project keeps only
                    // entries derived from supply rows.
                    List<EqNeedPlanEntryModel> mergerEntry = MergerEntry(reqentrylst, supentrylst,
                            item.getValue().getMaxdate(), item.getValue().getMindate());
                    item.getValue().setfEntryModels(mergerEntry);
                }
                List<EqNeedPlanEntryModel> OtherNeedPlanentry = MergerOtherNeedPlan(item);

                // Other need plan entries take their times from the requirement entries and are
                // appended to the project's current entry list.
                List<EqNeedPlanEntryModel> mergerOtherEntry = MergerEntry2(reqentrylst, OtherNeedPlanentry,
                        item.getValue().getMaxdate(), item.getValue().getMindate());
                if (!mergerOtherEntry.isEmpty()) {
                    item.getValue().getfEntryModels().addAll(mergerOtherEntry);
                }

            }

        }
        List<DynamicObject> lstob = new ArrayList<DynamicObject>();
        List<DynamicObject> lstadvob = new ArrayList<DynamicObject>();
        List<Long> delprojectid = new ArrayList<Long>();
        Iterator<Map.Entry<Long, EqNeedPlanModel>> iterator1 = reqmap.entrySet().iterator();
        DynamicObject obj = null;
        while (iterator1.hasNext()) {
            Map.Entry<Long, EqNeedPlanModel> item = iterator1.next();
            // A project is left untouched when a bill exists with billstatus 'C' and workstatus
            // other than 'C'.
            if (getBillStatByProject(item.getKey()) > 0L) {
                continue;
            }
            // Bills of the project whose billstatus is not 'C' are queued for deletion, and a new
            // bill is built in their place.
            List<Long> billidByProject = getBillidByProject(item.getKey());
            if (!billidByProject.isEmpty()) {
                delprojectid.addAll(billidByProject);
            } else {
                // With no such bills, existing bills with both statuses 'C' lead to an adjustment
                // bill in msplan_eqtneedplan instead of a new bill.
                DynamicObjectCollection billIsAdv = getBillIsAdvType(item.getKey());
                if (billIsAdv != null && !billIsAdv.isEmpty()) {
                    DynamicObject objadv = modelToDobjAdv(item.getValue(), billIsAdv, logId);
                    if (objadv != null) {
                        lstadvob.add(objadv);
                    }
                    continue;
                }
            }
            obj = modelToDobj(item.getValue(), billtype);
            if (obj != null) {
                lstob.add(obj);
            }

        }
        // The deletions run before any insert, so a project's old bills are removed before its new
        // bill is written.
        if (delprojectid.size() > 0) {
            DeleteServiceHelper.delete("msplan_eqneedplan",
                    new QFilter[] { new QFilter("id", "in", delprojectid) });
        }
        int logindex =0;
        if (lstob.size() > 0) {
            int i = 0;
            DynamicObject obj2 = orm.newDynamicObject("msplan_eqneedplan");
            // One batch of numbers is requested for all new bills, using the org of the first
            // bill. When no numbers come back, each bill falls back to its primary key as its
            // number.
            String[] codelst = CodeRuleServiceHelper.getBatchNumber("msplan_eqneedplan", obj2,
                    lstob.get(0).getString("org"), lstob.size());
            for (DynamicObject itemobj : lstob) {
                if (codelst != null && codelst.length > 0) {
                    itemobj.set("billno", codelst[i]);
                } else {
                    itemobj.set("billno", itemobj.getPkValue().toString());
                }
                i++;
            }
            // logindex is 1 for the first sub-step created here; the adjustment block below uses 2
            // when new bills were also written and 1 otherwise. The update call targets logindex -
            // 1.
            logindex++;
            lr.createSubStepLog(logindex, String.format( RESErrorMessageUtil.getbillCount(), lstob.size()),
                    lr.getLogIdx());
            lr.updateSubStepLog(logindex - 1, "entryresult", MRPExecuteStatus.FINISHED.getAlias());
            lr.saveStepLog(false);
            // The insert happens after the step log is saved, so the log reports the count before
            // the rows exist.
            orm.insert(lstob);
        }
        if (lstadvob.size() > 0) {
            int i = 0;
            DynamicObject obj2 = orm.newDynamicObject("msplan_eqtneedplan");
            String[] codelst = CodeRuleServiceHelper.getBatchNumber("msplan_eqtneedplan", obj2,
                    lstadvob.get(0).getString("org"), lstadvob.size());
            for (DynamicObject itemobj : lstadvob) {
                if (codelst != null && codelst.length > 0) {
                    itemobj.set("billno", codelst[i]);
                } else {
                    itemobj.set("billno", itemobj.getPkValue().toString());
                }
                i++;
            }
            logindex++;
            lr.createSubStepLog(logindex,
                    String.format(RESErrorMessageUtil.gettzbillCount(), lstadvob.size()),
                    lr.getLogIdx());
            lr.updateSubStepLog(logindex - 1, "entryresult", MRPExecuteStatus.FINISHED.getAlias());
            lr.saveStepLog(false);
            orm.insert(lstadvob);
        }
        return true;
    }

    /**
     * Builds an adjustment bill that compares the project's new entries with the rows of its
     * existing bills. Each query row carries entry fields, so each row is handled as one old
     * entry. Returns null when no entry differs.
     */
    private DynamicObject modelToDobjAdv(EqNeedPlanModel eqobj, DynamicObjectCollection billIsAdv, Long logid) {
        DynamicObject obj = orm.newDynamicObject("msplan_eqtneedplan");
        obj.set("model", eqobj.getFmodel());
        obj.set("project", eqobj.getFproject());
        obj.set("workcenter", eqobj.getFworkcenter());
        obj.set("org", eqobj.getForgid());
        obj.set("datasource", "B");
        obj.set("billstatus", "A");
        obj.set("workstatus", "C");
        obj.set("ecnstatus", "A");
        obj.set("creator", UserServiceHelper.getCurrentUserId());
        obj.set("createtime", new Date());
        obj.set("modifier", UserServiceHelper.getCurrentUserId());
        obj.set("modifytime", new Date());
        obj.set("logid", logid);
        // The source bill is taken from the first row only, even when rows from several bills are
        // present.
        obj.set("srcbillid", ((DynamicObject) billIsAdv.get(0)).getLong("id"));
        obj.set("isdeal", false);
        DynamicObjectCollection entrys = obj.getDynamicObjectCollection("entryentity");
        DynamicObjectType sType = entrys.getDynamicObjectType();
        boolean isfind = false;
        DynamicObject entry = null;
        for (DynamicObject advobj : billIsAdv) {
            isfind = false;
            for (EqNeedPlanEntryModel newobj : eqobj.getfEntryModels()) {
                // An already matched new entry is skipped, so each new entry pairs with at most
                // one old row.
                if (newobj.getFisCompare()) {
                    continue;
                }
                // A pair matches on equal start task, end task and resource. It yields an entry
                // only if its quantity or times differ.
                if (newobj.getFstarttaskid().equals(advobj.getLong("entryentity.starttaskid"))
                        && newobj.getFendtaskid().equals(advobj.getLong("entryentity.endtaskid"))
                        && newobj.getFresource().equals(advobj.getLong("entryentity.resource"))) {
                    newobj.setFisCompare(true);
                    entry = MergerEqNeedPlanEntry(advobj, newobj, sType);
                    if (entry != null) {
                        entrys.add(entry);
                    }
                    isfind = true;
                    break;
                }
            }
            // An old row with no match becomes an entry that carries only the old values.
            if (!isfind) {
                entry = MergerEqNeedPlanEntry(advobj, null, sType);
                if (entry != null) {
                    entrys.add(entry);
                }

            }
        }
        // New entries never matched to any old row are added as entries of their own.
        for (EqNeedPlanEntryModel newobj : eqobj.getfEntryModels()) {

            if (!newobj.getFisCompare()) {
                entry = MergerEqNeedPlanEntry(null, newobj, sType);
                if (entry != null) {
                    entrys.add(entry);
                }
            }
        }
        if (entrys.isEmpty()) {
            return null;
        }
        return obj;
    }

    /**
     * Builds one adjustment entry from an old row, a new model or both. An old row alone gives
     * advtype ",B". A new model alone gives ",A", or null when its resource is zero or less. When
     * both are given, the change flags replace ",A".
     */
    private DynamicObject MergerEqNeedPlanEntry(DynamicObject sourceobj, EqNeedPlanEntryModel item,
            DynamicObjectType sType) {
        DynamicObject entry = new DynamicObject(sType);
        entry.set("pgres", "A");
        if (sourceobj != null) {
            entry.set("advtype", ",B");
            entry.set("uselevel", "A");
            entry.set("resource", sourceobj.getLong("entryentity.resource"));
            entry.set("start", sourceobj.getString("entryentity.start"));
            entry.set("starttaskid", sourceobj.getLong("entryentity.starttaskid"));
            entry.set("end", sourceobj.getString("entryentity.end"));
            entry.set("endtaskid", sourceobj.getLong("entryentity.endtaskid"));
            entry.set("qty", sourceobj.getBigDecimal("entryentity.qty"));
            entry.set("unit", sourceobj.getLong("entryentity.unit"));
            entry.set("stime", sourceobj.getDate("entryentity.stime"));
            entry.set("ftime", sourceobj.getDate("entryentity.ftime"));
            entry.set("srcentryid", sourceobj.get("entryentity.id"));
        }
        // The adv fields always come from the new model. Identity fields (start, end, resource,
        // unit) come from it only when there is no old row.
        if (item != null) {
            entry.set("advtype", ",A");
            entry.set("uselevel", "A");

            entry.set("advqty", item.getFqty());
            entry.set("advstime", item.getFstime());
            entry.set("advftime", item.getFftime());
            if (sourceobj == null) {
                entry.set("start", item.getFstart());
                entry.set("starttaskid", item.getFstarttaskid());
                entry.set("end", item.getFend());
                entry.set("endtaskid", item.getFendtaskid());
                if (item.getFresource() <= 0L) {
                    return null;
                }
                entry.set("resource", item.getFresource());
                entry.set("unit", item.getFunit());
            }
        }
        if (item != null && sourceobj != null) {
            // ",C": quantity changed, ",D": start or finish time changed; no change means no entry
            StringBuilder sbtype = new StringBuilder();
            // Example: new qty 12 against old qty 10, with the same times, gives advtype ",C".
            if (item.getFqty().compareTo(sourceobj.getBigDecimal("entryentity.qty")) != 0) {
                sbtype.append(",C");
            }
            if (!compareDate(item.getFftime(), sourceobj.getDate("entryentity.ftime"))
                    || !compareDate(item.getFstime(), sourceobj.getDate("entryentity.stime"))) {
                sbtype.append(",D");
            }
            if (sbtype.length() <= 0)
                return null;
            entry.set("advtype", sbtype.toString());
        }
        return entry;
    }

    /**
     * Returns true only when both dates fall in the same year, month, day and hour of the default
     * calendar. For example, 10:05 and 10:55 on the same day count as equal. A null on either side
     * returns false, which counts as a time change.
     */
    private Boolean compareDate(Date adate, Date bdate) {
        if (adate != null && bdate != null) {
            Calendar nCal, cCal;
            nCal = Calendar.getInstance();
            nCal.setTime(adate);
            cCal = Calendar.getInstance();
            cCal.setTime(bdate);
            if ((cCal.get(Calendar.YEAR) == nCal.get(Calendar.YEAR))
                    && (cCal.get(Calendar.MONTH) == nCal.get(Calendar.MONTH))
                    && (cCal.get(Calendar.DAY_OF_MONTH) == nCal.get(Calendar.DAY_OF_MONTH))
                    && (cCal.get(Calendar.HOUR_OF_DAY) == nCal.get(Calendar.HOUR_OF_DAY))) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Builds a new msplan_eqneedplan bill from the model. Returns null when none of its entries
     * has a positive resource.
     */
    private DynamicObject modelToDobj(EqNeedPlanModel eqobj, Long billtype) {
        DynamicObject obj = orm.newDynamicObject("msplan_eqneedplan");
        obj.set("model", eqobj.getFmodel());
        obj.set("project", eqobj.getFproject());
        obj.set("workcenter", eqobj.getFworkcenter());
        obj.set("workcenter", eqobj.getFworkcenter());
        obj.set("billtype", billtype);
        obj.set("org", eqobj.getForgid());
        obj.set("datasource", "B");
        obj.set("billstatus", "A");
        obj.set("workstatus", "C");
        obj.set("ecnstatus", "A");
        obj.set("creator", UserServiceHelper.getCurrentUserId());
        obj.set("createtime", new Date());
        obj.set("modifier", UserServiceHelper.getCurrentUserId());
        obj.set("modifytime", new Date());
        DynamicObjectCollection entrys = obj.getDynamicObjectCollection("entryentity");
        DynamicObjectType sType = entrys.getDynamicObjectType();

        DynamicObject entry = null;
        for (EqNeedPlanEntryModel item : eqobj.getfEntryModels()) {
            if (item.getFresource() <= 0L) {
                continue;
            }
            entry = new DynamicObject(sType);
            entry.set("start", item.getFstart());
            entry.set("starttaskid", item.getFstarttaskid());
            entry.set("end", item.getFend());
            entry.set("endtaskid", item.getFendtaskid());
            entry.set("resource", item.getFresource());
            entry.set("qty", item.getFqty());
            entry.set("unit", item.getFunit());
            entry.set("stime", item.getFstime());
            entry.set("ftime", item.getFftime());
            entry.set("sourcetype", RESErrorMessageUtil.getEqSourceType(item.getFsourcetype()));
            // The stored plan time is the unit plan time times the quantity; for example, 1.5 × 4
            // gives 6.0.
            entry.set("plantime", item.getFplantime().multiply(item.getFqty()));
            entry.set("usetime", item.getFusetime());
            entry.set("key", item.getFkey());
            entry.set("choose", item.getFchoose());
            entry.set("pgres", "A");

            entrys.add(entry);
        }
        if (entrys.size() <= 0) {
            return null;
        }
        return obj;
    }

    /**
     * Loads the project's other need plan rows with billstatus 'C' as entries of source type "3".
     * Rows with the same start task, end task and resource are then collapsed into one entry.
     */
    private List<EqNeedPlanEntryModel> MergerOtherNeedPlan(Map.Entry<Long, EqNeedPlanModel> item) {
        List<EqNeedPlanEntryModel> res = new ArrayList<>(100);
        List<EqNeedPlanEntryModel> res2 = new ArrayList<>(100);
        QFilter qFilter = new QFilter("project", "=", item.getKey());
        qFilter.and(new QFilter("billstatus", "=", "C"));
        DynamicObjectCollection listitem = QueryServiceHelper.query("msplan_otherneedplan", getOtherBillField(),
                new QFilter[] { qFilter });
        EqNeedPlanEntryModel eqitem = null;
        if (listitem != null && listitem.size() > 0) {
            for (DynamicObject entryitem : listitem) {
                eqitem = new EqNeedPlanEntryModel();
                eqitem.setFsourcetype("3");
                eqitem.setFstart(entryitem.getString("entryentity.start"));
                eqitem.setFstarttaskid(entryitem.getLong("entryentity.starttaskid"));
                eqitem.setFend(entryitem.getString("entryentity.end"));
                eqitem.setFendtaskid(entryitem.getLong("entryentity.endtaskid"));
                eqitem.setFresource(entryitem.getLong("entryentity.resource"));
                eqitem.setFqty(entryitem.getBigDecimal("entryentity.qty"));
                eqitem.setFunit(entryitem.getLong("entryentity.unit"));
                eqitem.setFkey(entryitem.getBoolean("entryentity.key"));
                eqitem.setFchoose(entryitem.getBoolean("entryentity.choose"));
                eqitem.setFusetime(entryitem.getBigDecimal("entryentity.resource.usetime"));
                eqitem.setFplantime(entryitem.getBigDecimal("entryentity.resource.plantime"));
                res.add(eqitem);
            }
        }
        // sum up entries with the same start task, end task and resource
        Boolean isfind = false;
        for (EqNeedPlanEntryModel item1 : res) {
            isfind = false;
            for (EqNeedPlanEntryModel item2 : res2) {
                if (item2.getFstarttaskid().equals(item1.getFstarttaskid())
                        && item2.getFendtaskid().equals(item1.getFendtaskid())
                        && item2.getFresource().equals(item1.getFresource())) {
                    // Quantity and use time are summed. Plan time is taken from the latest row,
                    // since it is a per-unit value read from the resource. For example, qty 2 and
                    // 3 give 5. The first entry of each group is changed in place.
                    item2.setFqty(item1.getFqty().add(item2.getFqty()));
                    item2.setFusetime(item1.getFusetime().add(item2.getFusetime()));
                    item2.setFplantime(item1.getFplantime());
                    isfind = true;
                    break;
                }
            }
            if (!isfind) {
                res2.add(item1);
            }
        }
        return res2;
    }

    /**
     * One field list serves both the other need plan query and the existing eqneedplan query in
     * getBillIsAdvType.
     */
    private String getOtherBillField() {
        StringBuilder lst = new StringBuilder();
        lst.append("id,");

        lst.append("entryentity.id,");
        lst.append("entryentity.start,");
        lst.append("entryentity.starttaskid,");
        lst.append("entryentity.end,");
        lst.append("entryentity.endtaskid,");
        lst.append("entryentity.resource,");
        lst.append("entryentity.qty,");
        lst.append("entryentity.unit,");
        lst.append("entryentity.stime,");
        lst.append("entryentity.ftime,");
        lst.append("entryentity.key,");
        lst.append("entryentity.choose,");
        lst.append("entryentity.resource.usetime,");
        lst.append("entryentity.resource.plantime");
        return lst.toString();
    }

    /**
     * Rows of this project's bills whose billstatus and workstatus are both 'C'; modelToDobjAdv
     * compares them with the new entries.
     */
    private DynamicObjectCollection getBillIsAdvType(Long projectid) {
        QFilter qF = new QFilter("project", "=", projectid);
        qF.and(new QFilter("billstatus", "=", "C"));
        qF.and(new QFilter("workstatus", "=", "C"));
        return QueryServiceHelper.query("msplan_eqneedplan", getOtherBillField(), new QFilter[] { qF });
    }

    /**
     * Ids of every bill of the project whose billstatus is not 'C'; saveBill deletes these.
     */
    private List<Long> getBillidByProject(Long projectid) {
        return (List<Long>) DB.query(DBRoute.of("scm"),
                "select fid from  t_msplan_eqneedplan where fbillstatus<>'C' and fproject =?", new Object[] { projectid },
                rs -> {
                    List<Long> res = new ArrayList<>(100);
                    while (rs.next()) {
                        res.add(rs.getLong(1));
                    }
                    return res;
                });
    }

    /**
     * Returns the id of the first matching bill, or 0 when there is none; saveBill only checks
     * whether the result is positive.
     */
    private Long getBillStatByProject(Long projectid) {
        return (Long) DB.query(DBRoute.of("scm"),
                "select fid from  t_msplan_eqneedplan where fbillstatus='C' and fworkstatus<>'C' and fproject =?",
                new Object[] { projectid }, rs -> {
                    if (rs.next()) {
                        return rs.getLong(1);
                    }
                    return 0L;
                });
    }

    /**
     * Default bill type of the msplan_eqneedplan form from the sys route, or 0 when none is marked
     * default.
     */
    private Long getBilltype() {
        return (Long) DB.query(DBRoute.of("sys"),
                "select fid from T_BAS_BILLTYPE where fbillformid ='msplan_eqneedplan' and fisdefault ='1'", rs -> {
                    if (rs.next()) {
                        return rs.getLong(1);
                    }
                    return 0L;
                });
    }

    /**
     * Maps each supply entry onto the requirement entries through their ids. A requirement entry
     * whose id equals the supply start id gives the start name, start task and start time. One
     * whose id equals the supply end id gives the end name and end task, taken from its own start
     * fields, and its finish time.
     */
    private List<EqNeedPlanEntryModel> MergerEntry(List<EqNeedPlanEntryModel> req, List<EqNeedPlanEntryModel> sup,
            Date maxdate, Date mindate) {
        List<EqNeedPlanEntryModel> res = new ArrayList<>(100);
        for (EqNeedPlanEntryModel citem : sup) {
            EqNeedPlanEntryModel resitem = citem.CopyModel();
            for (EqNeedPlanEntryModel pitem : req) {
                // Ids of zero or less never match. When several requirement entries match, the
                // last one wins.
                if (citem.getFpmpdentid().equals(pitem.getFpmpdentid()) && citem.getFpmpdentid() > 0L) {
                    resitem.setFstart(pitem.getFstart());
                    resitem.setFstarttaskid(pitem.getFstarttaskid());
                    resitem.setFstime(pitem.getFstime());
                }
                if (citem.getFendpmpdentid().equals(pitem.getFpmpdentid()) && citem.getFendpmpdentid() > 0L) {
                    resitem.setFend(pitem.getFstart());
                    resitem.setFendtaskid(pitem.getFstarttaskid());
                    resitem.setFftime(pitem.getFftime());
                }
            }

            // Times still null after matching fall back to the project's window; for example, an
            // unmatched end id gives ftime = maxdate.
            if (resitem.getFftime() == null) {
                resitem.setFftime(maxdate);
            }
            if (resitem.getFstime() == null) {
                resitem.setFstime(mindate);
            }
            res.add(resitem);
        }
        return res;
    }

    /**
     * Works like MergerEntry, but matches the entries' task ids against the requirement start task
     * ids and copies only the times; names and task ids stay as loaded.
     */
    private List<EqNeedPlanEntryModel> MergerEntry2(List<EqNeedPlanEntryModel> req, List<EqNeedPlanEntryModel> sup,
            Date maxdate, Date mindate) {
        List<EqNeedPlanEntryModel> res = new ArrayList<>(100);
        for (EqNeedPlanEntryModel citem : sup) {
            EqNeedPlanEntryModel resitem = citem.CopyModel();
            for (EqNeedPlanEntryModel pitem : req) {
                // Here the positive check is on the requirement's task id. A requirement start
                // task of zero or less never matches.
                if (citem.getFstarttaskid().equals(pitem.getFstarttaskid()) && pitem.getFstarttaskid() > 0L) {
                    resitem.setFstime(pitem.getFstime());
                }
                if (citem.getFendtaskid().equals(pitem.getFstarttaskid()) && pitem.getFstarttaskid() > 0L) {
                    resitem.setFftime(pitem.getFftime());
                }
            }

            if (resitem.getFftime() == null) {
                resitem.setFftime(maxdate);
            }
            if (resitem.getFstime() == null) {
                resitem.setFstime(mindate);
            }
            res.add(resitem);
        }
        return res;
    }
}
