/*
 * Dialog that shows the send area of a courier or site. The text comes from the DataManager cache
 * when the cache has it. Otherwise DataManager is asked to fetch it, and the reply arrives in
 * onRequestResult.
 */
package com.lorvavo.kdt.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lorvavo.kdt.R;
import com.lorvavo.kdt.courier.Courier;
import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.courier.RequestManager;
import com.lorvavo.kdt.courier.RequestToken;

public class SendAreaDialog extends Dialog implements RequestManager.OnGetDataResult {
	private TextView text;
	/**
	 * Key of the courier shown now, built from its type and id, so a late reply for another
	 * courier is ignored.
	 */
	private String  downId="";

	public SendAreaDialog(Context context) {
		super(context,R.style.dialog_base_them);
		setContentView(R.layout.dialog_send_area);
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			
			}
		});
		text = (TextView)findViewById(R.id.area_text);
		
	}
	public void setCourier(Courier courier) {
		downId=courier.type + courier.getId();
		text.setText(courier.sendArea);
		DataManager dataManager=DataManager.getInstance();
		String id=courier.getId();
		String area=courier.isCourier()?dataManager.getCourierSendArea(id) : dataManager.getSiteSendArea(id);
		// Until the reply comes, the text from courier.sendArea stays shown.
		if (TextUtils.isEmpty(area)) {
			DataManager.getInstance().updateSendArea(courier.cid, courier.siteId, this);
		} else {
			text.setText(area);
		}
	}
	@Override
	public void onRequestResult(RequestToken requestToken, int code, Object result) {
		if(code==Activity.RESULT_OK){
			String id=((Intent)result).getStringExtra("id");
			if(downId!=null&&downId.equals(id))
				text.setText(((Intent)result).getStringExtra("area"));
		}
		else {
			// On failure the result's text is added on a new line under the area text.
			text.append("\n"+result.toString());
		}
		
	}
}
