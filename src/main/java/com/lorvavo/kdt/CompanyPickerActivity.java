/*
 * Shows the company list held by DataManager, refreshes it from the server, and returns the tapped
 * company to the caller. onCreate first fills the list from cached data and then requests
 * COMPANY_LIST. A successful result rebuilds the adapter from the updated DataManager data. Rows
 * load logos from files in the cache directory and start a download when a file is missing; the
 * download callback redraws the list so the next getView finds the file. Tapping a row sets
 * RESULT_OK with the row's "id" and "name" and finishes, and tapping a phone number opens the
 * dialer.
 */
package com.lorvavo.kdt;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import com.lorvavo.xdcommonapp.XDBaseActivity;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

public class CompanyPickerActivity extends XDBaseActivity implements
		RequestManager.OnGetDataResult {
	private ListView container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_picker);
		container = (ListView) findViewById(R.id.list);
		container.setOnItemClickListener(new PickListener());
		// The cached list is shown before the request so the screen is not empty while waiting;
		// the request's reply comes back through onRequestResult.
		resetListView();
		DataManager.getInstance().requestForResult(
				RequestToken.COMPANY_LIST,
				this,
				RequestToken.COMPANY_LIST.makeRequestParam(DataManager
						.getInstance().getToken()));
		showToast("正在刷新");
	}

	/**
	 * Replaced on every reset, so click handling reads from the adapter currently attached to the
	 * list.
	 */
	CompanyAdapter adapter;

	private void resetListView() {
		List<HashMap<String, String>> data = DataManager.getInstance()
				.getCompany();
		adapter = new CompanyAdapter(data);
		container.setAdapter(adapter);
		// Empty data shows a no-data toast but still installs an empty adapter.
		if (data.size() == 0)
			showToast("暂无数据");
	}

	private class PickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position indexes straight into the adapter's list, because getItemId returns the
			// position itself.
			HashMap<String, String> data = adapter.getItem(position);
			Intent i = new Intent();
			i.putExtra("id", data.get("id"));
			i.putExtra("name", data.get("name"));
			CompanyPickerActivity.this.setResult(RESULT_OK, i);
			CompanyPickerActivity.this.finish();
		}
	}

	@Override
	public void onRequestResult(RequestToken requestToken, int resultCode,
			Object data) {
		if (RESULT_OK == resultCode) {
			resetListView();
		} else {
			// On failure the rows already shown stay in place, and the reply's data is shown as
			// the toast text.
			showToast(data.toString());
		}
	}

	private class CompanyAdapter extends BaseAdapter {

		List<HashMap<String, String>> company;
		int targetDensity;
		String cache;
		/**
		 * Keyed by the image URL; a hit skips reading and decoding the file again.
		 */
		WeakHashMap<String, BitmapDrawable> weakDrawable = new WeakHashMap<String, BitmapDrawable>();

		public CompanyAdapter(List<HashMap<String, String>> data) {
			this.company = data;
			cache = DataManager.getInstance().getCache().getAbsolutePath();
			targetDensity = getResources().getDisplayMetrics().densityDpi;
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
		public View getView(int position, View contentView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows keep their ViewHolder in the tag, so findViewById runs only once per
			// inflated row.
			if (contentView == null) {
				contentView = CompanyPickerActivity.this.getLayoutInflater()
						.inflate(R.layout.company_item, container, false);
				holder = new ViewHolder();
				holder.name = (TextView) contentView.findViewById(R.id.name);
				holder.phone = (TextView) contentView.findViewById(R.id.phone);
				holder.img = (ImageView) contentView.findViewById(R.id.img);
				contentView.setTag(holder);
			} else {
				holder = (ViewHolder) contentView.getTag();
			}

			HashMap<String, String> map = company.get(position);
			String url = map.get("img");
			String id = map.get("id");

			holder.name.setText(map.get("name"));

			holder.img.setImageDrawable(getDrawable(url, id));

			String phone = map.get("tel");
			holder.phone.setText(phone);
			// A new listener is attached on each bind, so a recycled row dials the number of the
			// row it now shows.
			holder.phone.setOnClickListener(new TelListener(phone));
			return contentView;
		}

		private Drawable getDrawable(String url, String id) {

			Drawable drawable = weakDrawable.get(url);

			if (drawable == null) {
				File img = new File(cache, "img_com_" + id);
				if (img.exists()) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					BitmapFactory.decodeFile(img.getAbsolutePath(), opts);
					// The file is treated as low density (120 dpi) and scaled to the screen
					// density: on a 240 dpi screen a 50-pixel-wide image decodes to 100 pixels.
					opts.inDensity = DisplayMetrics.DENSITY_LOW;
					opts.inScreenDensity = targetDensity;
					opts.inTargetDensity = targetDensity;
					BitmapDrawable draw = new BitmapDrawable(
							BitmapFactory.decodeFile(img.getAbsolutePath(),
									opts));
					weakDrawable.put(url, draw);
					drawable = weakDrawable.get(url);
				} else {
					// This branch returns null, so the row has no image until the download
					// finishes and DownListener refreshes the list.
					DataManager.getInstance().downLoad(new DownListener(), url,
							img.getAbsolutePath());
				}
			}

			return drawable;
		}
	}

	private class DownListener implements RequestManager.DownlodListener {

		@Override
		public void onDownLoad(String url, String path) {
			// Skipped once the activity is finishing, so no redraw runs on a closing screen.
			if (!CompanyPickerActivity.this.isFinishing())
				adapter.notifyDataSetChanged();
		}
	}

	private class ViewHolder {
		TextView name;
		TextView phone;
		ImageView img;
	}

	private class TelListener implements View.OnClickListener {
		private String number;

		public TelListener(String phone) {
			this.number = phone;
		}

		@Override
		public void onClick(View v) {
			startActivity(IntentUtils.getDialIntent(number));
		}
	}
}
