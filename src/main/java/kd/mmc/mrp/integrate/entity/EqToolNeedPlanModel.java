/*
 * Holds one work card's process group ids, start and end milestone ids and tool lines;
 * EqToolNeedPlanManager fills these collections through the getters and matches them against
 * project tasks.
 */
package kd.mmc.mrp.integrate.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 工装需求：工序卡对应的工序组、瓶颈及工装明细
 */

public class EqToolNeedPlanModel {
    // 工序卡ID
    private Long fgkid = 0L;

    private Long forgid = 0L;

    // 工序组
    private Set<Long> flstproces = new HashSet<>(50);

    // 开始瓶颈
    private Set<Long> flststone = new HashSet<>(50);

    /**
     * Returns the live set; callers add end milestone ids to it directly, and replacing it through
     * the setter drops earlier additions.
     */
    public Set<Long> getFlststoneend() {
        return flststoneend;
    }

    public void setFlststoneend(Set<Long> flststoneend) {
        this.flststoneend = flststoneend;
    }

    // 结束瓶颈
    private Set<Long> flststoneend = new HashSet<>(50);

    // 工装明细
    private List<EqToolModel> flsttools = new ArrayList<>(50);

    public Set<Long> getFlststone() {
        return flststone;
    }

    public void setFlststone(Set<Long> flststone) {
        this.flststone = flststone;
    }

    public Long getFgkid() {
        return fgkid;
    }

    public void setFgkid(Long fgkid) {
        this.fgkid = fgkid;
    }

    public Long getForgid() {
        return forgid;
    }

    public void setForgid(Long forgid) {
        this.forgid = forgid;
    }

    public Set<Long> getFlstproces() {
        return flstproces;
    }

    public void setFlstproces(Set<Long> flstproces) {
        this.flstproces = flstproces;
    }

    /**
     * Live list that tool queries append to; an empty list makes the card skip bill creation.
     */
    public List<EqToolModel> getFlsttools() {
        return flsttools;
    }

    public void setFlsttools(List<EqToolModel> flsttools) {
        this.flsttools = flsttools;
    }


}
