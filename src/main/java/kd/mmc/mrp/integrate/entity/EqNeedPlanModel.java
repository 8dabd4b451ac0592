/*
 * Groups the step lines of one plan under a header of model, work center, project and
 * classification ids, together with a set of standard task ids and a date window. The constructor
 * creates an empty step list, and compareTo orders headers by fmodel, then by fproject. When no
 * date is set, the two date getters fall back to fixed dates, parsing them again on each call.
 */
package kd.mmc.mrp.integrate.entity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EqNeedPlanModel  implements Comparable<EqNeedPlanModel>
{
    private static Log logger = LogFactory.getLog(RequireDataModel.class);
    /*
     * 维修型号
     */
    private Long fmodel = 0L;
    /*
     * 工作中心
     */
    private Long forgid = 0L;
    /*
     * 项目号
     */
    private Long fproject = 0L;
    /*
     * 客户号
     */
    private  Long fcustomer = 0L;
    /*
     * 检查类型
     */
    private  Long fchecktype = 0L;
    /*
     * 工艺范围
     */
    private  Long fworkscope = 0L;

    /*
     * 工艺划分
     */
    private  Long fworkcenter = 0L;
    /*
     * 标准工时任务id
     */
    private Set<Long> flststandtaskid=new HashSet<>(50);
    /*
     * 截止日期，未设置时取1900-01-01
     */
    private Date Maxdate;
    /*
     * 起始日期，未设置时取2099-12-31
     */
    private  Date Mindate;

    /**
     * Returns the live set rather than a copy, so ids a caller adds or removes change this header
     * directly.
     */
    public Set<Long> getFlststandtaskid() {
        return flststandtaskid;
    }

    public void setFlststandtaskid(Set<Long> flststandtaskid) {
        this.flststandtaskid = flststandtaskid;
    }

    public Long getFworkcenter() {
        return fworkcenter;
    }

    public void setFworkcenter(Long fworkcenter) {
        this.fworkcenter = fworkcenter;
    }

    public Long getFworkscope() {
        return fworkscope;
    }

    public void setFworkscope(Long fworkscope) {
        this.fworkscope = fworkscope;
    }

    public Long getFcustomer() {
        return fcustomer;
    }

    public void setFcustomer(Long fcustomer) {
        this.fcustomer = fcustomer;
    }

    public Long getFchecktype() {
        return fchecktype;
    }

    public void setFchecktype(Long fchecktype) {
        this.fchecktype = fchecktype;
    }

    /*
     * 工序明细
     */
    private List<EqNeedPlanEntryModel> fEntryModels;

    public EqNeedPlanModel() {
        this.fEntryModels = new ArrayList<>();
    }
    /**
     * Parses a yyyy-MM-dd string with a new SimpleDateFormat on each call; any exception thrown
     * while parsing is logged as a warning, and null is returned instead of being thrown.
     */
    public Date stringToDate(String firstDay) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date =null;
        try {
            date=sdf.parse(firstDay);
        }catch (Exception e){
            logger.warn(e);
        }
        return  date;
    }
    /**
     * With no date set, returns 1900-01-01, built fresh on each call, so any later real date
     * compares greater than this default.
     */
    public Date getMaxdate() {
        if(this.Maxdate==null)
            return  stringToDate("1900-01-01");
        return Maxdate;
    }

    public void setMaxdate(Date maxdate) {
        Maxdate = maxdate;
    }

    /**
     * With no date set, returns 2099-12-31, built fresh on each call, so any earlier real date
     * compares less than this default.
     */
    public Date getMindate() {
        if(this.Mindate==null)
            return  stringToDate("2099-12-31");
        return Mindate;
    }

    public void setMindate(Date mindate) {
        Mindate = mindate;
    }

    public Long getFmodel() {
        return fmodel;
    }

    public void setFmodel(Long fmodel) {
        this.fmodel = fmodel;
    }

    public List<EqNeedPlanEntryModel> getfEntryModels() {
        return fEntryModels;
    }

    public void setfEntryModels(List<EqNeedPlanEntryModel> fEntryModels) {
        this.fEntryModels = fEntryModels;
    }

    public Long getFproject() {
        return fproject;
    }

    public void setFproject(Long fproject) {
        this.fproject = fproject;
    }


    public Long getForgid() {
        return forgid;
    }

    public void setForgid(Long forgid) {
        this.forgid = forgid;
    }

    /**
     * Compares fmodel first and falls back to fproject only on a tie; for example, (model 5,
     * project 10) against (5, 3) ties on model, then 10 against 3 gives a positive result, so the
     * first sorts after. A null fmodel or fproject, set through a setter, makes this throw a
     * NullPointerException.
     */
    @Override
    public int compareTo(EqNeedPlanModel o) {
        int flag=this.getFmodel().compareTo(o.getFmodel());
        if(flag==0){
            return  this.getFproject().compareTo(o.getFproject());
        }else {
            return  flag;
        }
    }
}
