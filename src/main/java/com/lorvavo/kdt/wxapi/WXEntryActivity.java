/*
 * Receives callbacks from the WeChat SDK. onCreate and onNewIntent hand the incoming intent to an
 * IWXAPI, which calls onReq or onResp on this activity. Both handlers pick one of four errcode
 * string resources, log a matching message, show it as a short toast and finish the activity.
 * onShowMessageFromWXReq toasts the extra info of an app-extension message, and
 * onGetMessageFromWXReq does nothing.
 */
package com.lorvavo.kdt.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.lorvavo.kdt.R;
import com.lorvavo.log.LogUtil;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	
    /**
     * Created in onCreate and reused by onNewIntent, so onNewIntent relies on onCreate having run
     * first.
     */
    private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		api.registerApp("YOUR_WECHAT_APP_ID");
		// handleIntent reads the SDK data carried by the intent and calls back onReq or onResp on
		// this activity.
		api.handleIntent(getIntent(), this);
	}
	
	public void onGetMessageFromWXReq(WXMediaMessage msg) {               }
	
	public void onShowMessageFromWXReq(WXMediaMessage msg) {
		// A message with no media, or with media that is not an app-extension object, is ignored
		// and shows no toast.
		if (msg != null && msg.mediaObject != null 
				&& (msg.mediaObject instanceof WXAppExtendObject)) {
			WXAppExtendObject obj = (WXAppExtendObject)msg.mediaObject;
			Toast.makeText(this, obj.extInfo, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Storing the new intent keeps getIntent in step with the intent being handled.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		LogUtil.i("xxxxxxxxxxxxxxxxxxxxxx","微信分享回调");
        int result = 0;
        switch (req.getType()) {
            case -4:
                result = R.string.errcode_deny;
                LogUtil.i("分享被拒绝");
                break;
            case -2:
                result = R.string.errcode_cancel;
                LogUtil.i("分享取消");
                break;
            case 0:
                result = R.string.errcode_success;
                LogUtil.i("分享成功");
                break;
            default:
                result = R.string.errcode_unknown;
                LogUtil.i("未知错误");
                break;
        }

        Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
		
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		LogUtil.i("xxxxxxxxxxxxxxxxxxxxxx","微信分享回调");
		int result = 0;

        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = R.string.errcode_success;
                LogUtil.i("分享成功");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = R.string.errcode_cancel;
                LogUtil.i("分享取消");
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = R.string.errcode_deny;
                LogUtil.i("分享被拒绝");
                break;
            default:
                result = R.string.errcode_unknown;
                LogUtil.i("未知错误");
                break;
        }

        // result holds a string resource id, so this makeText overload loads the text itself.
        Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
		
		// Closes the activity once the result has been shown, returning to the screen below it.
		finish();
	}
}
