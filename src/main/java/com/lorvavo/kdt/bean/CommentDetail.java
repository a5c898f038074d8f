/*
 * Carries one courier comment: the author, order and type codes, the name shown, the time, the two
 * scores and the text. It is Serializable, so a whole comment can be put in an Intent extra or a
 * Bundle.
 */
package com.lorvavo.kdt.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * 一条快递员评论
 */
public class CommentDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userCode;
	private String orderCode;
	private String type;
	private String niackName;
	/**
	 * The getter returns this same mutable Date instance, not a copy, so a change made through it
	 * also changes this comment.
	 */
	private Date date;
	/** 时效评分 */
	private int start;
	/** 态度评分 */
	private int leave;
	private String comtent;

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getNiackName() {
		return niackName;
	}

	public void setNiackName(String niackName) {
		this.niackName = niackName;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getLeave() {
		return leave;
	}

	public void setLeave(int leave) {
		this.leave = leave;
	}

	public String getComtent() {
		return comtent;
	}

	public void setComtent(String comtent) {
		this.comtent = comtent;
	}
}
