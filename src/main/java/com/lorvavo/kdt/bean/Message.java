/*
 * Holds one message-centre entry: an id that can be set but has no getter here, a time and the
 * text; Serializable for passing in Intent extras.
 */
package com.lorvavo.kdt.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * 消息中心的一条消息
 */
public class Message implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private Date time;
	private String content;

	public void setId(String id) {
		this.id = id;
	}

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
