/*
 * Holds one tool stock entry: its id, material, unit, quantity, owner type, owner id and tool
 * group. The constructor gives every field a non-null default, and the getters and setters read
 * and replace them as given.
 */
package kd.mmc.mrp.integrate.entity;

import java.math.BigDecimal;

public class EqToolModel
{
    /*
     * 工库id
     */
    private Long       fgkid;
    /*
     * 物料
     */
    private Long       fmaterial;
    /*
     * 基本单位
     */
    private Long funit;
    /*
     * 数量
     */
    private BigDecimal fqty;
    /*
     * 拥有方类型
     */
    private String fownertype;
    /*
     * 拥有方编号
     */
    private Long fowner;
    /*
     * 工具类别
     */
    private Long ftoolgroup;

    /**
     * This constructor is the only place fields get defaults, so any field added to the class
     * needs a line here or it stays null.
     */
    public EqToolModel() {
        fgkid = 0L;
        fmaterial = 0L;
        funit = 0L;
        // BigDecimal.valueOf(0) has scale 0, so test for zero with compareTo rather than equals.
        fqty = BigDecimal.valueOf(0);
        fownertype = "";
        fowner = 0L;
        ftoolgroup = 0L;
    }

    public Long getFtoolgroup() {
        return ftoolgroup;
    }

    public void setFtoolgroup(Long ftoolgroup) {
        this.ftoolgroup = ftoolgroup;
    }

    public Long getFgkid() {
        return fgkid;
    }

    public void setFgkid(Long fgkid) {
        this.fgkid = fgkid;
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

    public BigDecimal getFqty() {
        return fqty;
    }

    public void setFqty(BigDecimal fqty) {
        this.fqty = fqty;
    }

    public String getFownertype() {
        return fownertype;
    }

    public void setFownertype(String fownertype) {
        this.fownertype = fownertype;
    }

    public Long getFowner() {
        return fowner;
    }

    public void setFowner(Long fowner) {
        this.fowner = fowner;
    }
}
