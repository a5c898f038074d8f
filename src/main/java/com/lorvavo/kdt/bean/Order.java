/*
 * Keeps one order row as the server sent it, with every field a String. The date therefore stays
 * text, and the status and cancel flags are compared as strings such as "1" or "6", not as
 * numbers. All fields but the send address have getters for the list screen to read.
 */
package com.lorvavo.kdt.bean;

import java.io.Serializable;

/**
 * 订单列表中的一个订单,字段都是服务器给出的文本
 */
public class Order implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;
	private String date;
	private String sendAddress;
	private String receiverName;
	/** 1已提交 2已应答 3已取件 其他已收件 */
	private String status;
	/** 6表示已取消 */
	private String cancel;
	private String couriername;
	private String companyName;
	/** 运单号 */
	private String barCode;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setSendAddress(String sendAddress) {
		this.sendAddress = sendAddress;
	}

	public String getReceiverName() {
		return receiverName;
	}

	public void setReceiverName(String receiverName) {
		this.receiverName = receiverName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCancel() {
		return cancel;
	}

	public void setCancel(String cancel) {
		this.cancel = cancel;
	}

	public String getCouriername() {
		return couriername;
	}

	public void setCouriername(String couriername) {
		this.couriername = couriername;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getBarCode() {
		return barCode;
	}

	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}
}
