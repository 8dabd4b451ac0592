/*
 * Holds one record that pairs a plan demand line with a maintenance supply line. The demand side
 * carries the requirement bill and entry ids, requirement times, routing, base quantity and hours,
 * and the supply side carries the supply bill and entry ids, supply times, routing, quantity and
 * hours. Match flags and a result string sit alongside both. A new object takes every default from
 * the instance initializer, so ids read 0L, strings read empty and amounts read zero, while dates
 * stay null. The getter and setter pairs store and return references as given, and CopyModel
 * builds a second record that keeps the supply side and a few keys while leaving every other field
 * at those defaults.
 */
package kd.mmc.mrp.integrate.entity;

import java.math.BigDecimal;
import java.util.Date;

/**
 * No constructor is declared, so the implicit no-argument constructor runs the initializer block,
 * which is the only place defaults are set.
 */
public class EqEassModel
{
    /**
     * Starts at 0L like the other id fields, so a zero here means it was never assigned, while
     * null means a caller passed null to the setter.
     */
    private Long fid;
    /*
     * 计划组件-投料ID
     */
    private Long freqentryid;
    /*
     * 计划需求单ID
     */
    private Long freqbillid;
    /*
     * 维修供应单ID
     */
    private Long fsupbillid;
    /*
     * 维修供应明细id
     */
    private Long fentryid;

    /*
     * 供应单编号
     */
    private String fbillno;
    /*
     * 供应单状态
     */
    private String fbillstatus;
    /*
     * 创建人
     */
    private Long fcreatorid;
    /*
     * 修改人
     */
    private Long fmodifierid;
    /*
     * 审核人
     */
    private Long fauditorid;
    /*
     * 审核日期
     */
    private Date fauditdate;
    /*
     * 修改时间
     */
    private Date fmodifytime;
    /*
     * 创建时间
     */
    private Date fcreatetime;
    /*
     * 工作中心
     */
    private Long forgid;
    /*
     * 日志
     */
    private Long flog;
    /*
     * 维修方案
     */
    private Long fscheme;
    /*
     * 工序号
     */
    private Long fseq;
    /*
     * 供应开始时间
     */
    private Date fsupstime;
    /*
     * 供应结束时间
     */
    private Date fsupetime;
    /*
     * 供应物料
     */
    private Long fmaterial;
    /*
     * 供应物料基本单位
     */
    private Long funit;
    /*
     * 提前时间
     */
    private BigDecimal fallowanceqty;
    /*
     * 延迟时间
     */
    private BigDecimal fshortageqty;
    /*
     * 需求开始时间
     */
    private Date freqstime;
    /*
     * 需求结束时间
     */
    private Date freqetime;
    /*
     * 计划需求单编号
     */
    private String freqbillno;
    /*
     * 项目号
     */
    private Long fproject;
    /*
     * 需求工作中心
     */
    private Long freqorg;
    /*
     * 供应工作中心
     */
    private Long fsuporg;
    /*
     * 绩效报表分类
     */
    private String fptype;
    /*
     * 绩效绩效分类
     */
    private Long fcardid;
    /*
     * 计划需求工艺路线名称
     */
    private String freqbilltagname;
    /*
     * 计划需求工艺路线
     */
    private String freqbilltag;
    /*
     * 基础用量
     */
    private BigDecimal freqqty;
    /*
     * 用量工时
     */
    private BigDecimal frequsetime;
    /*
     * 供应单号
     */
    private String fsupbillno;
    /*
     * 供应工艺路线名称
     */
    private String fsupbilltagname;
    /*
     * 供应工艺路线
     */
    private String fsupbilltag;
    /*
     * 供应基础用量
     */
    private BigDecimal fsupqty;
    /*
     * 供应总工时
     */
    private BigDecimal fsupusetime;
    /*
     * 工艺路线相同标识
     */
    private Boolean fissame;
    /*
     * 投料物料是否为需求物料
     */
    private Boolean fisreq;
    /*
     * 替代工具
     */
    private Long fsubtool;
    /*
     * 匹配结果
     */
    private String fresult;

    /**
     * Set to 0L in the initializer and not carried over by CopyModel, so a copy always reads 0L
     * here whatever the source held.
     */
    private Long fcheckgbill;

    public Long getFcheckgbill() {
        return fcheckgbill;
    }

    public void setFcheckgbill(Long fcheckgbill) {
        this.fcheckgbill = fcheckgbill;
    }

    public Long getFreqentryid() {
        return freqentryid;
    }

    /**
     * CopyModel copies freqbillid but not this entry id, so a copy keeps the requirement bill
     * while its entry id reads 0L.
     */
    public void setFreqentryid(Long freqentryid) {
        this.freqentryid = freqentryid;
    }

    public Long getFreqbillid() {
        return freqbillid;
    }

    public void setFreqbillid(Long freqbillid) {
        this.freqbillid = freqbillid;
    }

    public Long getFsupbillid() {
        return fsupbillid;
    }

    public void setFsupbillid(Long fsupbillid) {
        this.fsupbillid = fsupbillid;
    }

    /**
     * Returns "D" until setFresult replaces it, because the initializer sets that value and
     * nothing else in the class changes it; a copy made by CopyModel reads "D" again.
     */
    public String getFresult() {
        return fresult;
    }

    public void setFresult(String fresult) {
        this.fresult = fresult;
    }

    public Long getFsubtool() {
        return fsubtool;
    }

    public void setFsubtool(Long fsubtool) {
        this.fsubtool = fsubtool;
    }

    /**
     * Returns a boxed Boolean that starts as false; if null is passed to the setter, any caller
     * that unboxes the result throws a NullPointerException.
     */
    public Boolean getFisreq() {
        return fisreq;
    }

    public void setFisreq(Boolean fisreq) {
        this.fisreq = fisreq;
    }

    {
        // Runs before the constructor body for every new instance, giving Long fields 0L, String
        // fields "", BigDecimal fields zero and Boolean fields false; a field added to the class
        // without a line here stays null and its getter returns null.
        fid = 0L;
        freqbillid = 0L;
        freqentryid = 0L;
        fsupbillid = 0L;
        fentryid = 0L;
        fbillno = "";
        fbillstatus = "";
        fcreatorid = 0L;
        fmodifierid = 0L;
        fauditorid = 0L;
        // The audit, modify and create dates and the supply and requirement start and end times
        // are the only fields left null, so Date getters need a null check even on a fresh object.
        fauditdate = null;
        fmodifytime = null;
        fcreatetime = null;
        forgid = 0L;
        flog = 0L;
        fscheme = 0L;
        fseq = 0L;
        fsupstime = null;
        fsupetime = null;
        fmaterial = 0L;
        funit = 0L;
        // BigDecimal.valueOf(0) has scale 0, so comparing it with a zero of another scale such as
        // 0.00 needs compareTo, since equals also compares scale and returns false.
        fallowanceqty = BigDecimal.valueOf(0);
        fshortageqty = BigDecimal.valueOf(0);
        freqstime = null;
        freqetime = null;
        freqbillno = "";
        fproject = 0L;
        freqorg = 0L;
        fsuporg = 0L;
        fptype = "";
        fcardid = 0L;
        freqbilltagname = "";
        freqbilltag = "";
        freqqty = BigDecimal.valueOf(0);
        frequsetime = BigDecimal.valueOf(0);
        fsupbillno = "";
        fsupbilltagname = "";
        fsupbilltag = "";
        fsupqty = BigDecimal.valueOf(0);
        fsupusetime = BigDecimal.valueOf(0);
        // Both flags start false, so a record reports false for both until a caller sets them, and
        // CopyModel does not copy either flag.
        fissame = false;
        fisreq = false;
        fsubtool = 0L;
        // The starting result text is "D"; any other value comes from a caller through setFresult.
        fresult = "D";
        fcheckgbill = 0L;
    }

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public Long getFentryid() {
        return fentryid;
    }

    public void setFentryid(Long fentryid) {
        this.fentryid = fentryid;
    }

    public String getFbillno() {
        return fbillno;
    }

    public void setFbillno(String fbillno) {
        this.fbillno = fbillno;
    }

    public String getFbillstatus() {
        return fbillstatus;
    }

    public void setFbillstatus(String fbillstatus) {
        this.fbillstatus = fbillstatus;
    }

    public Long getFcreatorid() {
        return fcreatorid;
    }

    public void setFcreatorid(Long fcreatorid) {
        this.fcreatorid = fcreatorid;
    }

    public Long getFmodifierid() {
        return fmodifierid;
    }

    public void setFmodifierid(Long fmodifierid) {
        this.fmodifierid = fmodifierid;
    }

    public Long getFauditorid() {
        return fauditorid;
    }

    public void setFauditorid(Long fauditorid) {
        this.fauditorid = fauditorid;
    }

    public Date getFauditdate() {
        return fauditdate;
    }

    public void setFauditdate(Date fauditdate) {
        this.fauditdate = fauditdate;
    }

    public Date getFmodifytime() {
        return fmodifytime;
    }

    public void setFmodifytime(Date fmodifytime) {
        this.fmodifytime = fmodifytime;
    }

    public Date getFcreatetime() {
        return fcreatetime;
    }

    public void setFcreatetime(Date fcreatetime) {
        this.fcreatetime = fcreatetime;
    }

    public Long getForgid() {
        return forgid;
    }

    public void setForgid(Long forgid) {
        this.forgid = forgid;
    }

    public Long getFlog() {
        return flog;
    }

    public void setFlog(Long flog) {
        this.flog = flog;
    }

    public Long getFscheme() {
        return fscheme;
    }

    public void setFscheme(Long fscheme) {
        this.fscheme = fscheme;
    }

    public Long getFseq() {
        return fseq;
    }

    public void setFseq(Long fseq) {
        this.fseq = fseq;
    }

    public Date getFsupstime() {
        return fsupstime;
    }

    public void setFsupstime(Date fsupstime) {
        this.fsupstime = fsupstime;
    }

    public Date getFsupetime() {
        return fsupetime;
    }

    public void setFsupetime(Date fsupetime) {
        this.fsupetime = fsupetime;
    }

    public Long getFmaterial() {
        return fmaterial;
    }

    public void setFmaterial(Long fmaterial) {
        this.fmaterial = fmaterial;
    }

    public Long getFunit() {
        return funit;
    }

    public void setFunit(Long funit) {
        this.funit = funit;
    }

    public BigDecimal getFallowanceqty() {
        return fallowanceqty;
    }

    public void setFallowanceqty(BigDecimal fallowanceqty) {
        this.fallowanceqty = fallowanceqty;
    }

    public BigDecimal getFshortageqty() {
        return fshortageqty;
    }

    public void setFshortageqty(BigDecimal fshortageqty) {
        this.fshortageqty = fshortageqty;
    }

    public Date getFreqstime() {
        return freqstime;
    }

    public void setFreqstime(Date freqstime) {
        this.freqstime = freqstime;
    }

    public Date getFreqetime() {
        return freqetime;
    }

    public void setFreqetime(Date freqetime) {
        this.freqetime = freqetime;
    }

    public String getFreqbillno() {
        return freqbillno;
    }

    public void setFreqbillno(String freqbillno) {
        this.freqbillno = freqbillno;
    }

    public Long getFproject() {
        return fproject;
    }

    public void setFproject(Long fproject) {
        this.fproject = fproject;
    }

    public Long getFreqorg() {
        return freqorg;
    }

    public void setFreqorg(Long freqorg) {
        this.freqorg = freqorg;
    }

    public String getFptype() {
        return fptype;
    }

    public void setFptype(String fptype) {
        this.fptype = fptype;
    }

    public Long getFcardid() {
        return fcardid;
    }

    public void setFcardid(Long fcardid) {
        this.fcardid = fcardid;
    }

    public String getFreqbilltagname() {
        return freqbilltagname;
    }

    public void setFreqbilltagname(String freqbilltagname) {
        this.freqbilltagname = freqbilltagname;
    }

    public String getFreqbilltag() {
        return freqbilltag;
    }

    public void setFreqbilltag(String freqbilltag) {
        this.freqbilltag = freqbilltag;
    }

    public BigDecimal getFreqqty() {
        return freqqty;
    }

    public void setFreqqty(BigDecimal freqqty) {
        this.freqqty = freqqty;
    }

    public BigDecimal getFrequsetime() {
        return frequsetime;
    }

    public void setFrequsetime(BigDecimal frequsetime) {
        this.frequsetime = frequsetime;
    }

    public String getFsupbillno() {
        return fsupbillno;
    }

    public void setFsupbillno(String fsupbillno) {
        this.fsupbillno = fsupbillno;
    }

    public String getFsupbilltagname() {
        return fsupbilltagname;
    }

    public void setFsupbilltagname(String fsupbilltagname) {
        this.fsupbilltagname = fsupbilltagname;
    }

    public String getFsupbilltag() {
        return fsupbilltag;
    }

    public void setFsupbilltag(String fsupbilltag) {
        this.fsupbilltag = fsupbilltag;
    }

    public BigDecimal getFsupqty() {
        return fsupqty;
    }

    public void setFsupqty(BigDecimal fsupqty) {
        this.fsupqty = fsupqty;
    }

    public BigDecimal getFsupusetime() {
        return fsupusetime;
    }

    public void setFsupusetime(BigDecimal fsupusetime) {
        this.fsupusetime = fsupusetime;
    }

    /**
     * Boxed like the other flags and false by default, so it reads false rather than null on a new
     * or copied record.
     */
    public Boolean getFissame() {
        return fissame;
    }

    public void setFissame(Boolean fissame) {
        this.fissame = fissame;
    }

    public Long getFsuporg() {
        return fsuporg;
    }

    public void setFsuporg(Long fsuporg) {
        this.fsuporg = fsuporg;
    }

    /**
     * Builds a new record and copies twelve fields into it: material, card id, project, supply
     * bill id, supply routing name and routing, entry id, requirement bill id, supply quantity,
     * supply start and end times, and supply hours. Every other field, including fid, freqentryid,
     * fsupbillno, fissame, fisreq and fresult, keeps the initializer default in the copy; for
     * example, a source whose fresult was changed yields a copy whose fresult is "D".
     */
    public EqEassModel CopyModel(){
        EqEassModel model =new EqEassModel();
        model.setFmaterial(fmaterial);
        model.setFcardid(fcardid);
        model.setFproject(fproject);
        model.setFsupbillid(fsupbillid);
        model.setFsupbilltagname(fsupbilltagname);
        model.setFsupbilltag(fsupbilltag);
        model.setFentryid(fentryid);
        model.setFreqbillid(freqbillid);
        model.setFsupqty(fsupqty);
        // The Date objects are shared by reference with the source, so changing one with setTime
        // is seen by both records, while replacing it through a setter affects only the record it
        // is called on.
        model.setFsupstime(fsupstime);
        model.setFsupetime(fsupetime);
        model.setFsupusetime(fsupusetime);

        // Returns the new instance and leaves the source unchanged.
        return model;
    }
}
