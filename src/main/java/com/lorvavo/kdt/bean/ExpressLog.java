/*
 * Holds one logistics tracking step, a time and its description text; Serializable, so a list of
 * steps can be passed in an Intent extra.
 */
package com.lorvavo.kdt.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * 一条物流跟踪记录
 */
public class ExpressLog implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 为null表示时间无法解析 */
	private Date time;
	private String content;

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
