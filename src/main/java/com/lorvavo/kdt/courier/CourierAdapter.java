/*
 * Binds a list of Courier records to rows showing name, company, favourite star, delivery area,
 * picture and one dial button per phone number. Pictures come from the cache directory or, once
 * downloaded, through DownListener, which redraws the list. Clicks on the favourite star go
 * through ActionClickListener to DataManager, and ToggleListener flips the flag when the server
 * answers. Clicking a row opens the detail screen for a result, which only works once this adapter
 * is also the list's item click listener.
 */
package com.lorvavo.kdt.courier;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvavo.app.IntentUtils;
import com.lorvavo.kdt.CourierDetailActivity;
import com.lorvavo.kdt.KDFragment;
import com.lorvavo.kdt.LoginActivity;
import com.lorvavo.kdt.OrderActivity;
import com.lorvavo.kdt.R;
import com.lorvavo.kdt.widget.SendAreaDialog;
import com.lorvavo.log.LogUtil;
import com.lorvavo.xdcommonapp.XDBaseActivity;

import java.io.File;
import java.util.List;
import java.util.WeakHashMap;

public class CourierAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	private XDBaseActivity context;
	private List<Courier> data;
	private LayoutInflater inflater;
	/**
	 * Decoded pictures keyed by url; entries whose key is no longer referenced may be collected
	 * and then decoded again from their file.
	 */
	WeakHashMap<String, BitmapDrawable> weakDrawable = new WeakHashMap<String, BitmapDrawable>();
	String cache;
	int targetDensity;
	private SendAreaDialog sAreaDialog;
	/**
	 * The cache directory and screen dpi are read once here, so later picture lookups need no
	 * further setup.
	 */
	public CourierAdapter(XDBaseActivity con, List<Courier> list) {
		data = list;
		context = con;
		inflater = LayoutInflater.from(context);
		cache = DataManager.getInstance().getCache().getAbsolutePath();
		targetDensity = con.getResources().getDisplayMetrics().densityDpi;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Courier getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			ViewHolder holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.courier_item, parent, false);
			holder.company = (TextView) convertView.findViewById(R.id.company);
			holder.distance = (TextView) convertView.findViewById(R.id.tv_scope);
			holder.favourite = ((ImageView) convertView.findViewById(R.id.favourite));
			holder.img = (ImageView) convertView.findViewById(R.id.picture);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.phoneContainer = (LinearLayout) convertView.findViewById(R.id.phone_container);
			convertView.setTag(holder);
		}
		// The tag is read for both new and recycled rows, so every row is fully rebound in
		// setUpHolder.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		setUpHolder(holder, position);
		return convertView;
	}

	private Drawable getDrawable(String url, String id) {
		Drawable drawable = null;
		// An empty url skips both the lookup and the download, which leaves the placeholder
		// picture.
		if (!TextUtils.isEmpty(url)) {
			drawable = weakDrawable.get(url);
			if (drawable == null) {
				File img = new File(cache, "img_pic_" + id);
				if (img.exists()) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					BitmapFactory.decodeFile(img.getAbsolutePath(), opts);
					// Files are treated as 240 dpi and scaled to the screen, so a 100-pixel file
					// becomes 200 pixels at 480 dpi.
					opts.inDensity = DisplayMetrics.DENSITY_HIGH;
					opts.inScreenDensity = targetDensity;
					opts.inTargetDensity = targetDensity;
					BitmapDrawable draw = new BitmapDrawable(BitmapFactory.decodeFile(img.getAbsolutePath(), opts));
					weakDrawable.put(url, draw);
					drawable = weakDrawable.get(url);
				} else {
					// Returns null for now, and DownListener's redraw picks up the file once it is
					// saved.
					DataManager.getInstance().downLoad(new DownListener(), url, img.getAbsolutePath());
				}
			}
		}
		return drawable;
	}

	private void setUpHolder(ViewHolder holder, int position) {
		Courier courier = data.get(position);
		holder.name.setText(courier.isCourier()?courier.name:courier.siteName);
		String company;
		if (TextUtils.isEmpty(courier.companyName)) {
			company = "";
		} else {
			company = String.format("(%s)", courier.companyName);
		}
		holder.company.setText(company);
		holder.favourite.setImageResource(courier.favourite ? R.drawable.ac_fav_yes : R.drawable.ac_fav_no);
		holder.favourite.setVisibility(courier.isCourier()?View.VISIBLE:View.INVISIBLE);
		holder.distance.setText(courier.sendArea);
		// The file id joins the phone and the courier or site id, so phone "123" with id "9" gives
		// cache file "img_pic_1239".
		Drawable d = getDrawable(courier.img, courier.phone + courier.getId());
		if (d != null) {
			holder.img.setImageDrawable(d);
		} else {
			holder.img.setImageResource(R.drawable.ic_contact_picture);
		}
		ActionClickListener listener = new ActionClickListener(courier);
		// Clearing the container first stops a recycled row from keeping the previous courier's
		// numbers.
		holder.phoneContainer.removeAllViews();
		LogUtil.e("p:" + courier.phone);
		if (!TextUtils.isEmpty(courier.phone)) {
			// Several numbers are separated by ";", so "111;;222" splits into "111", "" and "222";
			// the empty piece is skipped and two buttons remain.
			String[] p = courier.phone.split(";");
			TextView t;
			for (int i = 0; i < p.length; i++) {
				// 过滤空号码
				if (!TextUtils.isEmpty(p[i])) {
					t = (TextView) inflater.inflate(R.layout.phone_item, holder.phoneContainer, false);
					t.setText(p[i]);
					t.setOnClickListener(new DialListener(p[i]));
					holder.phoneContainer.addView(t);
				}
			}
		}
		// ActionClickListener is attached only to the favourite icon here, so only its
		// R.id.favourite case is reached from these rows.
		holder.favourite.setOnClickListener(listener);
	}

	private void showAreaDialog(Courier courier){
		// The dialog is created once and reused, and later calls only swap in the courier.
		if(sAreaDialog == null){
			sAreaDialog = new SendAreaDialog(context);
			sAreaDialog.setOwnerActivity(context);
		}
		sAreaDialog.setCourier(courier);
		sAreaDialog.show();
	}
	
	private class ActionClickListener implements View.OnClickListener{

		Courier courier;
		public ActionClickListener(Courier courier) {
			this.courier = courier;
		}
		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.call:
			case R.id.v_tel:
				context.startActivity(IntentUtils.getDialIntent(courier.phone));
				logToServer();
				break;
			case R.id.message:
				logToServer();
				context.startActivity(IntentUtils.sendSMS(courier.phone, "我要下单"));
				break;
			case R.id.order:
				//未登录
				if(TextUtils.isEmpty(DataManager.getInstance().getToken())){
					intent = new Intent(context, LoginActivity.class);
					context.startActivity(intent);
				}else{
					intent = IntentUtils.getBtnClickOpenIntent(context, OrderActivity.class);
					intent.putExtra("courier", courier);
					context.startActivity(intent);
				}
				break;
			case R.id.favourite:
				// The server's answer comes back through ToggleListener, which updates this same
				// Courier object.
				DataManager.getInstance().toggleCourierFavState(courier, new ToggleListener(courier));
				break;
			case R.id.area:
				showAreaDialog(courier);
				break;

			default:
				break;
			}
		}
		
		/**
		 * 快递员统计到后台
		 */
		private void logToServer(){
			// Sends a statistics request with no callback, carrying the courier and site ids, the
			// coordinates held in KDFragment, and the token.
			DataManager.getInstance().requestForResult(RequestToken.COURIER_LOG, null, RequestToken.COURIER_LOG.makeRequestParam(courier.cid, courier.siteId, KDFragment.lon, KDFragment.lat, DataManager.getInstance().getToken()));
		}
	}
	
	private class ToggleListener implements RequestManager.OnGetDataResult{
		Courier courier;
		public ToggleListener(Courier c) {
			courier = c;
		}
		@Override
		public void onRequestResult(RequestToken requestToken, int resultCode,
				Object data) {
			// Acts on whichever token answered: a successful add sets the flag and a successful
			// delete clears it, each followed by a redraw. Failures show a toast, and other tokens
			// are ignored.
			if(RequestToken.ADD_FAC_COURIER.equals(requestToken)){
				if(resultCode == Activity.RESULT_OK){
					courier.favourite = true;
					notifyDataSetChanged();
				}else{
					context.showToast("操作失败");
				}
			}else if(RequestToken.DEL_FAV_COURIER.equals(requestToken)){
				if(resultCode == Activity.RESULT_OK){
					courier.favourite = false;
					notifyDataSetChanged();
				}else{
					context.showToast("操作失败");
				}
			}
		}
		
	}
	
	private class DownListener implements RequestManager.DownlodListener {
		@Override
		public void onDownLoad(String url, String path) {
			// The redraw lets getView find the newly saved picture file.
			notifyDataSetChanged();
		}
	}

	private class ViewHolder {
		ImageView img;
		TextView company;
		TextView name;
		LinearLayout phoneContainer;
		ImageView favourite;
		TextView distance;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(context, CourierDetailActivity.class);
		// The item is read through the parent, so the list itself resolves the clicked position;
		// the detail screen is opened with request code 1 so it can return a result.
		Courier c = (Courier) parent.getItemAtPosition(position);
		intent.putExtra("courier", c);
		context.startActivityForResult(intent, 1);
	}
	
	private class DialListener implements View.OnClickListener{
		String phone;
		public DialListener(String p) {
			phone = p;
		}
		@Override
		public void onClick(View v) {
			context.startActivity(IntentUtils.getDialIntent(phone));
		}
		
	}

}
