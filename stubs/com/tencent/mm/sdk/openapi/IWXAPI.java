// Stand-in for the WeChat open SDK's IWXAPI: registers an app id and hands an intent's answer to a handler.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {

	/** int extra: an answer's error code (BaseResp.ErrCode). Its presence marks the intent as an answer. */
	String EXTRA_RESP_ERRCODE = "_wxapi_baseresp_errcode";
	/** String extra: an answer's error text. */
	String EXTRA_RESP_ERRSTR = "_wxapi_baseresp_errstr";
	/** String extra: the transaction of an answer. */
	String EXTRA_RESP_TRANSACTION = "_wxapi_baseresp_transaction";
	/** int extra: a request's type. Its presence (without an answer) marks the intent as a request. */
	String EXTRA_REQ_TYPE = "_wxapi_basereq_type";
	/** String extra: the transaction of a request. */
	String EXTRA_REQ_TRANSACTION = "_wxapi_basereq_transaction";

	/**
	 * Only these two calls exist here; the WeChat SDK's IWXAPI also has sendReq, isWXAppInstalled
	 * and more.
	 */
	boolean registerApp(String appId);

	/**
	 * Reads an answer (EXTRA_RESP_ERRCODE) and gives it to handler.onResp, or else a request
	 * (EXTRA_REQ_TYPE) and gives it to handler.onReq. Returns false when the intent carries neither.
	 */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
