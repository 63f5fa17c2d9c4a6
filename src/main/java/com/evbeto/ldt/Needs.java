/*
 * Holds one need row parsed from the server reply, set once in the constructor and read through
 * getters with no setters. It is Serializable so a row can travel in a Bundle through
 * putSerializable, as NeedsAdapter's click listener does.
 */
package com.evbeto.ldt;

import java.io.Serializable;

/**
 * 需求信息类
 *
 */
public class Needs implements Serializable {

	private String need;//需求内容
	private String need_des;
	private String pub_need_time;
	private String need_type;
	private String cut_off_time;
	/**
	 * Server id of the need; MyNeeds sends it as the nid parameter of a delete.
	 */
	private int  nid;
	private String username;

	/**
	 * Argument order differs from field order: username comes second, and until_time is stored as
	 * cut_off_time.
	 */
	public Needs(String need, String username, String des, String pubtime,String type,int id, String until_time) {
		this.need = need;
	    this.need_des = des;
	    this.pub_need_time = pubtime;
	    this.need_type = type;
	    this.nid = id;
	    this.cut_off_time = until_time;
	    this.username = username;
		
		
	}

	public String getNeed() {
		return need;
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getNeed_des() {
		return need_des;
	}
	
	public String getPub_need_time() {
		return pub_need_time;
	}
	
	public String getNeed_type() {
		return need_type;
	}
	public int getNid() {
		return nid;
	}
	
	public String getCut_off_time() {
		return cut_off_time;
	}

}
