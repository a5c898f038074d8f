/*
 * Lets the user pick a site company from a list and hands the choice back to the caller. onCreate
 * asks DataManager for the companies of the "aid" passed in the intent, and onRequestResult
 * rebuilds the list once the request succeeds. CompanyAdapter shows each company's name, phone and
 * logo. A logo missing from the cache directory is downloaded, and DownListener then redraws the
 * list so the file is found. Tapping a phone number dials it, while tapping the row returns that
 * company's id and name and finishes.
 */
package com.lorvavo.kdt;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvavo.app.IntentUtils;
import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.courier.RequestManager;
import com.lorvavo.kdt.courier.RequestToken;
import com.lorvavo.log.LogUtil;
import com.lorvavo.xdcommonapp.XDBaseActivity;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

public class SiteCompanyPickerActivity extends XDBaseActivity implements
		RequestManager.OnGetDataResult {

	private ListView container;
	/**
	 * Replaced on every successful refresh; DownListener and PickListener both read this field, so
	 * they act on the adapter currently shown.
	 */
	CompanyAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_picker);
		container = (ListView)findViewById(R.id.list);
		container.setOnItemClickListener(new PickListener());
		String aid = getIntent().getStringExtra("aid");
		// The caller's "aid" is sent along with the stored login token, and the answer arrives
		// later in onRequestResult on this activity.
		DataManager.getInstance().requestForResult(RequestToken.SITE_COMPANY, this, RequestToken.SITE_COMPANY.makeRequestParam(aid, DataManager.getInstance().getToken()));
		showToast("正在刷新");
	}

	private void resetListView(){
		List<HashMap<String, String>> data =  DataManager.getInstance().getSiteCompany();
		LogUtil.e("data:" + data.size());
		adapter = new CompanyAdapter(data);
		container.setAdapter(adapter);
		// An empty result still installs an empty adapter, which clears any earlier rows, and then
		// tells the user there is nothing to show.
		if(data.size() == 0){
			showToast("暂无数据");
		}
	}
	
	@Override
	public void onRequestResult(RequestToken requestToken, int resultCode,
			Object data) {
		// On success the rows are read from DataManager's stored site companies, not from the data
		// argument; on failure data is shown as text, so it must be non-null.
		if(RESULT_OK == resultCode){
			resetListView();
		}else{
			showToast(data.toString());
		}
	}

	private class CompanyAdapter extends BaseAdapter {

		/**
		 * Decoded logos keyed by image url; garbage collection can drop an entry once its key
		 * string is no longer referenced, and the logo is then decoded again from its cache file.
		 */
		WeakHashMap<String, BitmapDrawable> weakDrawable = new WeakHashMap<String, BitmapDrawable>();
		List<HashMap<String, String>> company;
		String cache;
		int targetDensity;
		public CompanyAdapter(List<HashMap<String, String>> data) {
			company = data;
			cache = DataManager.getInstance().getCache().getAbsolutePath();
			// Screen dpi, used below as the target density when decoding logos.
			targetDensity = SiteCompanyPickerActivity.this.getResources().getDisplayMetrics().densityDpi;
		}

		@Override
		public int getCount() {
			return company.size();
		}

		@Override
		public HashMap<String, String> getItem(int position) {
			return company.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.company_item, container, false);
				holder = new ViewHolder();
				holder.name = (TextView)convertView.findViewById(R.id.name);
				holder.phone = (TextView)convertView.findViewById(R.id.phone);
				holder.img = (ImageView)convertView.findViewById(R.id.img);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			HashMap<String, String> map = company.get(position);
			String url = map.get("img");
			String id = map.get("id");
			holder.name.setText(map.get("name"));
			holder.img.setImageDrawable(getDrawable(url, id));
			String phone = map.get("tel");
			holder.phone.setText(phone);
			// A new listener is made on every bind, so a recycled row dials the number of the
			// company it now shows.
			holder.phone.setOnClickListener(new TelListener(phone));
			return convertView;
		}
		
		private Drawable getDrawable(String url, String id) {
			Drawable drawable = weakDrawable.get(url);
			if (drawable == null) {
				// The cache file is named by company id, while the memory cache is keyed by url.
				File img = new File(cache, "img_com_" + id);
				if (img.exists()) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					BitmapFactory.decodeFile(img.getAbsolutePath(), opts);
					// Cached files are treated as 240 dpi images and scaled to the screen, so a
					// 100-pixel-wide file decodes 200 pixels wide on a 480 dpi screen.
					opts.inDensity = DisplayMetrics.DENSITY_HIGH;
					opts.inScreenDensity = targetDensity;
					opts.inTargetDensity = targetDensity;
					BitmapDrawable draw = new BitmapDrawable(BitmapFactory.decodeFile(img.getAbsolutePath(), opts));
					weakDrawable.put(url, draw);
					drawable = weakDrawable.get(url);
				} else if(!TextUtils.isEmpty(url)){
					DataManager.getInstance().downLoad(new DownListener(), url, img.getAbsolutePath());
				}
			}
			return drawable;
		}
	}
	
	private class DownListener implements RequestManager.DownlodListener{
		
		@Override
		public void onDownLoad(String url, String path) {
			// No refresh happens once the activity is finishing; otherwise the redraw lets getView
			// find the downloaded file.
			if(!isFinishing()){
				adapter.notifyDataSetChanged();
			}
		}
	}

	private class ViewHolder{
		TextView phone;
		TextView name;
		ImageView img;
	}
	
	/**
	 * 拨打电话监听
	 */
	private class TelListener implements View.OnClickListener{

		private String number;
		public TelListener(String phone) {
			number = phone;
		}
		@Override
		public void onClick(View v) {
			startActivity(IntentUtils.getDialIntent(number));
		}
	}
	
	private class PickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			HashMap<String, String>  data = adapter.getItem(position);
			Intent intent = new Intent();
			// Gives the chosen company's id and name back to the calling activity and closes the
			// picker.
			intent.putExtra("id", data.get("id"));
			intent.putExtra("name", data.get("name"));
			setResult(RESULT_OK, intent);
			finish();
		}
		
	}
}
