// Stand-in for the WeChat open SDK's BaseReq: a request from WeChat, its type and transaction.
package com.tencent.mm.sdk.openapi;

public class BaseReq {

	public int type;
	public String transaction;

	public BaseReq() {
	}

	public BaseReq(int type, String transaction) {
		this.type = type;
		this.transaction = transaction;
	}

	public int getType() {
		return type;
	}
}
