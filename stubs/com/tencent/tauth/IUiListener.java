// Stand-in for the QQ sign-in SDK's IUiListener: told how a sign-in ended.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {

	void onComplete(JSONObject response);

	void onError(UiError e);

	void onCancel();
}
