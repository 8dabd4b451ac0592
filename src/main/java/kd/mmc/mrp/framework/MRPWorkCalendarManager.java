/*
 * Keeps one plan calendar per organization id and answers date questions from it.
 * initWorkCalendars builds a calendar for each requirement organization of the PlanModel and sets
 * its dates from the run log's plan date; it fails with a list of every organization that has no
 * calendar. Lookups try a first organization, then a second one, and throw CALENDAR_NOT_FOUND when
 * neither has a calendar. The map starts empty, so lookups succeed only after initWorkCalendars or
 * setCalendarUtil has filled it.
 */
package kd.mmc.mrp.framework;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;

public class MRPWorkCalendarManager {
    /**
     * Calendars keyed by organization id; filled by setCalendarUtil and read by get.
     */
    private Map<String, OrgBasedCalendarModel> calendars;
    private CalEnv ctx;
  
    public MRPWorkCalendarManager(CalEnv ctx)
    {
      this.calendars = new HashMap<String, OrgBasedCalendarModel>();
    
      this.ctx = ctx;
      // Registers itself with the context so other code can obtain it through getService; CalEnv's
      // default addService stores nothing.
      this.ctx.addService(MRPWorkCalendarManager.class, this);
    }
  
    public void setCalendarUtil(String pkid, OrgBasedCalendarModel util)
    {
      // A later call with the same id replaces the earlier calendar.
      this.calendars.put(pkid, util);
    }
    
    @Deprecated
    public OrgBasedCalendarModel get(String orgId){
    	// Uses null as the second organization, so unless a calendar was stored under a null key,
    	// a miss for orgId throws.
    	return get(orgId, null);
    }
    
    public OrgBasedCalendarModel get(String orgId, String orgId2){
    	return get(orgId, orgId2, null);
    }
  
    public OrgBasedCalendarModel get(String orgId, String orgId2,String materialId)
    {
      // Example: with a calendar stored only for "100", get("200", "100") returns that calendar,
      // while get("200", "300") throws.
      OrgBasedCalendarModel util = (OrgBasedCalendarModel)this.calendars.get(orgId);
      if(util == null){
        util = calendars.get(orgId2);
        
        if(util == null){
          CacheDatas cds = ctx.getService(CacheDatas.class);
          MtPlanInfoModel planInfoModel = ctx.getService(MtPlanInfoModel.class);
          
          String[] orgInfo = cds.getOrgById(orgId);
          String[] orgInfo2 = cds.getOrgById(orgId2);
          
          String msg = ResManager.loadKDString("未找到组织【%1$s(%2$s), id: %3$s】或组织【%4$s(%5$s), id: %6$s】的计划日历。","MRPWorkCalendarManager_2", "mmc-mrp-mservice",new Object[0]);
          
          if(!StringUtils.isEmpty(materialId)){
            msg = ResManager.loadKDString("需求物料【%1$s(%2$s), id: %3$s】未找到组织【%4$s(%5$s), id: %6$s】或组织【%7$s(%8$s), id: %9$s】的计划日历。","MRPWorkCalendarManager_3", "mmc-mrp-mservice",new Object[0]);
            
            String[] minfo = planInfoModel.getMaterialDataById(materialId);
            // The arguments fill the nine placeholders in this order: material fields 0 and 1 and
            // the material id, then for each organization its fields 1 and 0 and its id.
            throw new KDBizException(new ErrorCode("CALENDAR_NOT_FOUND", msg),
                new Object[]{minfo[0],minfo[1],materialId,orgInfo[1],orgInfo[0],orgId, orgInfo2[1],orgInfo2[0],orgId2});
          }
          else
            throw new KDBizException(new ErrorCode("CALENDAR_NOT_FOUND", msg),
                                         new Object[] {orgInfo[1],orgInfo[0],orgId, orgInfo2[1],orgInfo2[0],orgId2 });
        }
      }
      return util;
    }
  
    /**
     * Returns how many organizations got a calendar; if any did not, it throws after the others
     * have already been registered. Example: with requirement orgs 1, 2 and 3 and org 2 empty, it
     * registers 1 and 3 and then throws naming org 2.
     */
    public int initWorkCalendars()
    {
        PlanModel pm = this.ctx.getService(PlanModel.class);
        RunLogModel rm = this.ctx.getService(RunLogModel.class);
        CacheDatas cds = this.ctx.getService(CacheDatas.class);
      int dataAmount = 0;
      Iterator<String> it = pm.getRequirorgs().iterator();
      StringBuilder message = new StringBuilder();
      List<Long> idList = new ArrayList<Long>(16);
      while (it.hasNext()) {
        String id = (String)it.next();
        OrgBasedCalendarModel cUtil = new OrgBasedCalendarModel(id);
          if(!cUtil.isEmpty()){
	          // All three dates come from the same plan date, combined with the require delay, the
	          // supply delay and the plan outlook respectively.
	          cUtil.setRequireStartDate(rm.getPlanDate(), pm.requireDelayPeriod());
	          cUtil.setSupplyStartDate(rm.getPlanDate(), pm.supplyDelayPeriod());
	          cUtil.setEndDate(rm.getPlanDate(), pm.getPlanOutLook());
	          setCalendarUtil(id, cUtil);
	          dataAmount++;
	          continue;
          } else{
            // Ids of empty calendars must parse as longs for the organization query.
            idList.add(Long.valueOf(id));
          }
      }
      if(!idList.isEmpty()){
        // collect the names of all organizations without a plan calendar for the error message
        String selectFields = "id,name,number";
        QFilter[] filters = new QFilter[]{new QFilter("id","in",idList)};
        // Cached organization rows are used when present; a null result falls back to a direct ORM
        // query with the same fields and filter.
        DataSet cds2 = cds.loadCacheDatas("bos_org", selectFields, filters);
        if(cds2 != null){
          while(cds2.hasNext()){
            Row row = cds2.next();
            // Names are joined as name(number), separated by commas.
            if(message.length() != 0)
              message.append(',');
            
            message.append(row.getString("name")).append('(').append(row.getString("number")).append(')');
          }
          cds2.close();
        } else {
          try(DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), "bos_org", selectFields, filters)){
            while(ds.hasNext()){
              Row row = ds.next();
              if(message.length() != 0)
                message.append(',');
              
              message.append(row.getString("name")).append('(').append(row.getString("number")).append(')');
            }
          }
        }
        // The localized prefix is inserted only after all names have been appended.
        message.insert(0, ResManager.loadKDString("以下组织未正确设置计划日历：","MRPWorkCalendarManager_4", "mmc-mrp-mservice",new Object[0]));
          // The StringBuilder is passed as the single message argument through the varargs
          // constructor.
          throw new MRPBizException(Errors.getNoWorkCalendar(), message);
      }
      return dataAmount;
    }
  
    @Deprecated
    public int getPlanDatePeriod(String orgId)
    {
      RunLogModel rm = this.ctx.getService(RunLogModel.class);
      // Deprecated single-organization overloads like this one go through get(orgId), so they have
      // no second organization to fall back on.
      return get(orgId).getWorkDaySeq(rm.getPlanDate());
    }
    
    public int getPlanDatePeriod(String orgId, String orgId2)
    {
      RunLogModel rm = this.ctx.getService(RunLogModel.class);
      // The result is the work-day sequence of the run log's plan date in the calendar found for
      // orgId, or else for orgId2.
      return get(orgId, orgId2).getWorkDaySeq(rm.getPlanDate());
    }
  
  @Deprecated
  public Date getBeginDateRequire(String orgId)
  {
    return get(orgId).getRequireStartDate();
  }
  
    public Date getBeginDateRequire(String orgId, String orgId2)
    {
      return get(orgId, orgId2).getRequireStartDate();
    }
  
    @Deprecated
    public Date getBeginDateSupply(String orgId)
    {
      return get(orgId).getSupplyStartDate();
    } 
    
    public Date getBeginDateSupply(String orgId, String orgId2)
    {
      return get(orgId, orgId2).getSupplyStartDate();
    }
  
  @Deprecated
  public Date getEndDateOutLook(String orgId)
  {
    return get(orgId).getEndDate();
  }
  
    public Date getEndDateOutLook(String orgId, String orgId2)
    {
      return get(orgId, orgId2).getEndDate();
    }
}
