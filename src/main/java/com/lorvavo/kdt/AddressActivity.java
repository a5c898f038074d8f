/*
 * Shows the sender or receiver address book held by DataManager in a pull-to-refresh list, chosen
 * by the KEY_TYPE extra. When opened with the PICK action, the add button is hidden and tapping a
 * row returns that Address as the activity result. Otherwise tapping a row opens
 * AddressDetailActivity for that entry. Each pull and each onResume sends a FAV_ADDRESS request,
 * and a successful result rebuilds the adapter from DataManager's lists. The waitUpdate flag keeps
 * at most one such request outstanding.
 */
package com.lorvavo.kdt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvavo.app.IntentUtils;
import com.lorvavo.kdt.courier.Address;
import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.courier.RequestManager;
import com.lorvavo.kdt.courier.RequestToken;
import com.lorvavo.kdt.widget.PullToRefreshListView;
import com.lorvavo.xdcommonapp.XDBaseActivity;

import java.util.List;

public class AddressActivity extends XDBaseActivity implements RequestManager.OnGetDataResult {
	public static final String KEY_ADDRESS = "address";
	public static final String KEY_TYPE = "address_type";
	public static final String TYPE_RECEIVE = "receive";
	public static final String TYPE_SEND = "sender";
	/**
	 * Intent action compared in onCreate; when it matches, the screen acts as a picker that
	 * returns an Address instead of opening details.
	 */
	public static final String PICK = "con.lorvavo.kdt.PICK_ADDRESS";
	PullToRefreshListView list;
	private AddressAdapter adapter;
	/**
	 * True from when updateData sends a request until onRequestResult runs for a live activity.
	 */
	private boolean waitUpdate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address);
		list = (PullToRefreshListView) findViewById(R.id.list);
		list.setonRefreshListener(new PullToRefreshListView.OnPullDownRefreshListener() {

			@Override
			public void onRefresh() {
				updateData();
			}
		});
		String action = getIntent().getAction();
		if (PICK.equals(action)) {
			findViewById(R.id.add_btn).setVisibility(View.GONE);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent data = new Intent();
					// The cast is needed because getItemAtPosition returns Object;
					// AddressDetailActivity reads this extra back with getSerializableExtra.
					data.putExtra(KEY_ADDRESS, (Address) list
							.getItemAtPosition(position));
					setResult(RESULT_OK, data);
					finish();
				}
			});
		} else {
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = IntentUtils.getBtnClickOpenIntent(
							AddressActivity.this,
							AddressDetailActivity.class);
					intent.putExtra(KEY_ADDRESS,
							(Address) list.getItemAtPosition(position));
					// Forwards the caller's type so the detail screen shows and saves the same
					// sender or receiver book.
					intent.putExtra(KEY_TYPE,
							getIntent().getStringExtra(KEY_TYPE));
					startActivity(intent);
				}
			});
		}
		// The list first shows whatever DataManager already holds, drawn in the refreshing state
		// until the request started from onResume completes.
		resetAdapter();
		list.setState(PullToRefreshListView.REFRESHING);
		list.changeHeaderViewByState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateData();
	}

	/**
	 * A pull that arrives while onResume's request is still pending is ignored instead of sending
	 * a second request.
	 */
	private void updateData() {
		if (!waitUpdate) {
			waitUpdate = true;
			DataManager manager = DataManager.getInstance();
			manager.requestForResult(RequestToken.FAV_ADDRESS, this,
					RequestToken.FAV_ADDRESS.makeRequestParam(manager
							.getToken()));
		}
	}

	/**
	 * Builds a new adapter over the list DataManager returns now, so each call shows the current
	 * contents. Any type other than TYPE_RECEIVE, including a missing extra, selects the sender
	 * book.
	 */
	private void resetAdapter() {
		TextView title = (TextView) findViewById(R.id.title);
		String type = getIntent().getStringExtra(KEY_TYPE);
		DataManager manager = DataManager.getInstance();
		if (TYPE_RECEIVE.equals(type)) {
			title.setText("收件人地址簿");
			adapter = new AddressAdapter(manager.getReceiverAddress());
		} else {
			title.setText("寄件人地址簿");
			adapter = new AddressAdapter(manager.getSenderAddress());
		}
		list.setAdapter(adapter);
	}

	/**
	 * Opens the detail screen without a KEY_ADDRESS extra, which that screen treats as adding a
	 * new entry.
	 */
	public void onAddClicked(View v) {
		Intent intent = IntentUtils.getBtnClickOpenIntent(this,
				AddressDetailActivity.class);
		intent.putExtra(KEY_TYPE, getIntent().getStringExtra(KEY_TYPE));
		startActivity(intent);
	}

	@Override
	public void onRequestResult(RequestToken requestToken, int resultCode,
			Object data) {
		// Results arriving after the activity is finishing are dropped, and waitUpdate is left
		// set.
		if (!isFinishing()) {
			waitUpdate = false;
			if (RequestToken.FAV_ADDRESS.equals(requestToken)) {
				if (resultCode == RESULT_OK) {
					resetAdapter();
				} else {
					showToast(data.toString());
				}
			}
			// Runs whatever the token or result code, so the header leaves its refreshing state
			// even after a failure.
			list.onRefreshComplete();
		}
	}

	private class AddressAdapter extends BaseAdapter {
		List<Address> data;

		public AddressAdapter(List<Address> data) {
			super();
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Parses the string id as a long; an id that is not a decimal number makes parseLong
			// throw NumberFormatException.
			return Long.parseLong(data.get(position).id);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated and its four TextViews are cached in a ViewHolder tag;
			// recycled rows reuse that tag and skip the lookups.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.address_item, parent, false);
				holder = new ViewHolder();
				holder.address = (TextView) convertView
						.findViewById(R.id.address);
				holder.detailAddress = (TextView) convertView
						.findViewById(R.id.detailAddress);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.phone = (TextView) convertView.findViewById(R.id.phone);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			bindView(holder, data.get(position));
			return convertView;
		}

		private void bindView(ViewHolder holder, final Address address) {
			holder.name.setText(address.name);
			holder.phone.setText(address.phone);
			// The listener is replaced on every bind so a recycled row dials the phone of the
			// address it now shows.
			holder.phone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(IntentUtils.getDialIntent(address.phone));
				}
			});
			holder.detailAddress.setText(address.detailAddress);
			// Joins the three region names with slashes; for example, province A, city B and area
			// C give "A/B/C".
			holder.address.setText(address.province.name + "/" + address.city.name + "/"
					+ address.area.name);
		}

	}

	private class ViewHolder {
		TextView name, phone, detailAddress, address;
	}
}
