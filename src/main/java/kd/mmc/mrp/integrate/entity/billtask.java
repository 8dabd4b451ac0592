/*
 * A plain mutable holder pairing a start task and an end task, each with an id, name and time,
 * exposed through getters and setters. It is package-private. Ids start at 0, names start empty,
 * and times start null until they are set.
 */
package kd.mmc.mrp.integrate.entity;

import java.util.Date;

class billtask {
	Long staskid = 0L;
	Long etaskid = 0L;
	String staskname = "";
	String etaskname = "";
	Date stime = null;
	Date etime = null;

	public Long getStaskid() {
		return staskid;
	}

	public void setStaskid(Long staskid) {
		this.staskid = staskid;
	}

	public Long getEtaskid() {
		return etaskid;
	}

	public void setEtaskid(Long etaskid) {
		this.etaskid = etaskid;
	}

	public String getStaskname() {
		return staskname;
	}

	public void setStaskname(String staskname) {
		this.staskname = staskname;
	}

	public String getEtaskname() {
		return etaskname;
	}

	public void setEtaskname(String etaskname) {
		this.etaskname = etaskname;
	}

	public Date getStime() {
		return stime;
	}

	public void setStime(Date stime) {
		this.stime = stime;
	}

	public Date getEtime() {
		return etime;
	}

	public void setEtime(Date etime) {
		this.etime = etime;
	}
}
