/*
 * Holds one step line of an equipment plan: start and end text, start and end task ids, the
 * resource, quantity and unit, start and finish dates, plan ids, usage and planned hours,
 * classification ids, and several flags. The instance initializer gives each field its default
 * before any constructor body runs, and the getters and setters store and return values as given.
 * CopyModel produces a new line from an existing one and carries all fields except two.
 */
package kd.mmc.mrp.integrate.entity;

import java.math.BigDecimal;
import java.util.Date;

/**
 * No constructor is declared, so defaults come only from the initializer block below.
 */
public class EqNeedPlanEntryModel {
    /*
     * 工单开始时间
     */
    private String fstart;
    /*
     * 工序结束时间
     */
    private String fend;
    /*
     * 开始工序任务编号
     */
    private Long fstarttaskid;
    /*
     * 结束工序任务编号
     */
    private Long fendtaskid;
    /*
     * 设备
     */
    private Long fresource;
    /*
     * 数量
     */
    private BigDecimal fqty;
    /*
     * 基本单位
     */
    private Long funit;
    /**
     * These two Date fields are the only ones whose default is null; the start and end text is
     * held separately in fstart and fend.
     */
    private Date fstime;
    private Date fftime;
    /*
     * mrp计划id
     */
    private Long fpmpdentid;
    /*
     * 结束mrp计划id
     */
    private Long fendpmpdentid;
    /*
     * 用量工时
     */
    private BigDecimal fusetime;
    /*
     * 计划工时
     */
    private BigDecimal fplantime;
    /*
     * 特种专业
     */
    private Long fspecproject;
    /*
     * 检查类型
     */
    private Long fchecktype;
    /*
     * 专业
     */
    private Long fcustomer;
    /*
     * 业务范围
     */
    private Long fworkscope;
    /*
     * 标准工时任务id
     */
    private Long fstandardtask;

    /*
     * 是否关键路径
     */
    private Boolean fkey;

    /*
     * 是否选中标识
     */
    private Boolean fchoose;
    /**
     * 库存状态
     */
    private String fsourcetype;

    /**
     * 是否参与设备维修价值比对
     */
    private Boolean fisCompare;

    {
        // fstart and fend begin as empty strings rather than null, so calling String methods on
        // them does not throw on a fresh object.
        fstart = "";
        fend = "";
        /*
         * 开始工序任务编号
         */
        fstarttaskid = 0L;
        /*
         * 结束工序任务编号
         */
        fendtaskid = 0L;
        /*
         * 设备
         */
        fresource = 0L;
        /*
         * 数量
         */
        fqty = BigDecimal.valueOf(0);
        /*
         * 基本单位
         */
        funit = 0L;
        // Left null here, so getFstime and getFftime return null until a caller sets them.
        fstime = null;
        fftime = null;
        /*
         * mrp计划id
         */
        fpmpdentid = 0L;
        /*
         * 结束mrp计划id
         */
        fendpmpdentid = 0L;
        /*
         * 用量工时
         */
        fusetime = BigDecimal.valueOf(0);
        /*
         * 计划工时
         */
        fplantime = BigDecimal.valueOf(0);
        /*
         * 特种项目
         */
        fspecproject = 0L;
        /*
         * 检查类型
         */
        fchecktype = 0L;
        /*
         * 客户号
         */
        fcustomer = 0L;
        /*
         * 工艺方案
         */
        fworkscope = 0L;
        /*
         * 标准工时任务id
         */
        fstandardtask = 0L;
        /*
         * 是否关键路径
         */
        fkey = true;
        /*
         * 是否选中标识
         */
        fchoose = false;

        // fsourcetype starts as "2", and in the lines above fkey starts true and fchoose false; a
        // new line is therefore marked as key path and not chosen until changed.
        fsourcetype = "2";
        // Starts false, and CopyModel does not copy it, so every copy reads false here whatever
        // the source held.
        fisCompare = false;
    }

    public Boolean getFisCompare() {
        return fisCompare;
    }

    public void setFisCompare(Boolean fisCompare) {
        this.fisCompare = fisCompare;
    }

    public String getFsourcetype() {
        return fsourcetype;
    }

    public void setFsourcetype(String fsourcetype) {
        this.fsourcetype = fsourcetype;
    }

    public Boolean getFkey() {
        return fkey;
    }

    public void setFkey(Boolean fkey) {
        this.fkey = fkey;
    }

    public Boolean getFchoose() {
        return fchoose;
    }

    public void setFchoose(Boolean fchoose) {
        this.fchoose = fchoose;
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

    public BigDecimal getFusetime() {
        return fusetime;
    }

    public void setFusetime(BigDecimal fusetime) {
        this.fusetime = fusetime;
    }

    public BigDecimal getFplantime() {
        return fplantime;
    }

    public void setFplantime(BigDecimal fplantime) {
        this.fplantime = fplantime;
    }

    public Long getFspecproject() {
        return fspecproject;
    }

    public void setFspecproject(Long fspecproject) {
        this.fspecproject = fspecproject;
    }

    public Long getFendpmpdentid() {
        // CopyModel does not copy this id, so on a copy it reads 0L even when the source's value
        // is non-zero.
        return fendpmpdentid;
    }

    public void setFendpmpdentid(Long fendpmpdentid) {
        this.fendpmpdentid = fendpmpdentid;
    }

    public Long getFpmpdentid() {
        return fpmpdentid;
    }

    public void setFpmpdentid(Long fpmpdentid) {
        this.fpmpdentid = fpmpdentid;
    }

    public String getFstart() {
        return fstart;
    }

    public void setFstart(String fstart) {
        this.fstart = fstart;
    }

    public String getFend() {
        return fend;
    }

    public void setFend(String fend) {
        this.fend = fend;
    }

    public Long getFstarttaskid() {
        return fstarttaskid;
    }

    public void setFstarttaskid(Long fstarttaskid) {
        this.fstarttaskid = fstarttaskid;
    }

    public Long getFendtaskid() {
        return fendtaskid;
    }

    public void setFendtaskid(Long fendtaskid) {
        this.fendtaskid = fendtaskid;
    }

    public Long getFresource() {
        return fresource;
    }

    public void setFresource(Long fresource) {
        this.fresource = fresource;
    }

    public BigDecimal getFqty() {
        return fqty;
    }

    public void setFqty(BigDecimal fqty) {
        this.fqty = fqty;
    }

    public Long getFunit() {
        return funit;
    }

    public void setFunit(Long funit) {
        this.funit = funit;
    }

    public Date getFstime() {
        return fstime;
    }

    public void setFstime(Date fstime) {
        this.fstime = fstime;
    }

    public Date getFftime() {
        return fftime;
    }

    public void setFftime(Date fftime) {
        this.fftime = fftime;
    }

    public Long getFstandardtask() {
        return fstandardtask;
    }

    public void setFstandardtask(Long fstandardtask) {
        this.fstandardtask = fstandardtask;
    }

    /**
     * Copies twenty of the twenty-two fields into a new line; fendpmpdentid and fisCompare are
     * skipped and keep 0L and false. For example, a source with fpmpdentid 7 and fendpmpdentid 9
     * gives a copy with 7 and 0. Date objects are shared by reference with the source, so setTime
     * on one changes both, while the shared BigDecimal values cannot change.
     */
    public EqNeedPlanEntryModel CopyModel() {
        EqNeedPlanEntryModel entryModel = new EqNeedPlanEntryModel();
        entryModel.setFend(fend);
        entryModel.setFendtaskid(fendtaskid);
        entryModel.setFftime(fftime);
        entryModel.setFpmpdentid(fpmpdentid);
        entryModel.setFqty(fqty);
        entryModel.setFresource(fresource);
        entryModel.setFstart(fstart);
        entryModel.setFstarttaskid(fstarttaskid);
        entryModel.setFstime(fstime);
        entryModel.setFunit(funit);
        entryModel.setFplantime(fplantime);
        entryModel.setFusetime(fusetime);
        entryModel.setFspecproject(fspecproject);
        entryModel.setFchecktype(fchecktype);
        entryModel.setFcustomer(fcustomer);
        entryModel.setFworkscope(fworkscope);
        entryModel.setFsourcetype(fsourcetype);
        entryModel.setFchoose(fchoose);
        entryModel.setFkey(fkey);
        entryModel.setFstandardtask(fstandardtask);

        return entryModel;
    }
}
