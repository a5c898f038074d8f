// Stand-in for the WeChat open SDK's WXAPIFactory: makes an IWXAPI that reads WeChat's answers from intent extras.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		// context and checkSignature are ignored here; in the WeChat SDK, checkSignature makes it
		// verify the WeChat app's signature.
		return new LocalWXAPI(appId);
	}

	private static class LocalWXAPI implements IWXAPI {
		private String appId;

		LocalWXAPI(String appId) {
			this.appId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			if (appId == null || appId.length() == 0) {
				return false;
			}
			this.appId = appId;
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || handler == null) {
				return false;
			}
			if (intent.hasExtra(EXTRA_RESP_ERRCODE)) {
				handler.onResp(new BaseResp(intent.getIntExtra(EXTRA_RESP_ERRCODE, BaseResp.ErrCode.ERR_COMM),
						intent.getStringExtra(EXTRA_RESP_ERRSTR), intent.getStringExtra(EXTRA_RESP_TRANSACTION)));
				return true;
			}
			if (intent.hasExtra(EXTRA_REQ_TYPE)) {
				handler.onReq(new BaseReq(intent.getIntExtra(EXTRA_REQ_TYPE, 0),
						intent.getStringExtra(EXTRA_REQ_TRANSACTION)));
				return true;
			}
			return false;
		}
	}
}
