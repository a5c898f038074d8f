/*
 * Shows the user's messages in a list, newest first, and loads more pages when the list comes to
 * rest at its end. requestUpdate asks DataManager for a page using the current page number and
 * count, and the waitUpdate flag allows only one request in flight. When the answer arrives,
 * onRequestResult clears the flag. On success, resetAdapter takes DataManager's message list,
 * works out the next page and sorts the messages into the list field that MsgAdapter draws from.
 */
package com.lorvavo.kdt;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvavo.kdt.bean.Message;
import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.courier.RequestManager;
import com.lorvavo.kdt.courier.RequestToken;
import com.lorvavo.kdt.util.DateUtils;
import com.lorvavo.log.LogUtil;
import com.lorvavo.xdcommonapp.XDBaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MessageActivity extends XDBaseActivity implements RequestManager.OnGetDataResult {

	/**
	 * Sent unchanged as the time parameter of every request.
	 */
	private String time = "";
	/**
	 * The next page to ask for, recomputed from the number of messages received.
	 */
	private int page = 1;
	private ListView listView;
	private int count = 20;
	private List<Message> list = new ArrayList<Message>();
	private MsgAdapter adapter = null;
	/**
	 * True from sending a request until any result arrives, and it blocks further requests
	 * meanwhile.
	 */
	private boolean waitUpdate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);

		listView = (ListView) findViewById(R.id.list);
		listView.setEmptyView(findViewById(R.id.empty));
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int size = listView.getCount();
				int lastVisible = listView.getLastVisiblePosition();
				LogUtil.i(size + "~~~" + lastVisible);
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Loads more when the list is empty or its last row is visible; size - 1 is
					// the last index, e.g. 19 for 20 rows.
					if (view.getCount() == 0 || lastVisible == size - 1) {
						log.w("请求新数据");
						requestUpdate();
					}
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		requestUpdate();

	}

	private void requestUpdate() {
		if (!waitUpdate) {
			waitUpdate = true;
			DataManager.getInstance().requestForResult(
					RequestToken.MSG_LIST,
					MessageActivity.this,
					RequestToken.MSG_LIST.makeRequestParam(time, page, count,
							null, DataManager.getInstance().getToken()));

		}
	}

	private void resetAdapter() {
		List<Message> newMsgs = DataManager.getInstance().getMessageList();
		// Only a list longer than the one shown is taken. With count 20, 40 messages give page 3
		// and 25 give page 2, so a partly filled page is requested again.
		if (newMsgs != null && newMsgs.size() > list.size()) {
			page = (newMsgs.size() / count) + 1;
			sortByTime(newMsgs);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A bubble sort by time moves larger timestamps forward, so the newest message ends at index
	 * 0; each pass pushes the oldest remaining message to the end.
	 */
	private void sortByTime(List<Message> msgs) {
		int length = msgs.size();
		Message[] arr = new Message[length];
		msgs.toArray(arr);
		for (int i = 0; i < length - 1; i++) {
			for (int j = 0; j < length - i - 1; j++) {
				if (arr[j].getTime().getTime() < arr[j + 1].getTime().getTime()) {
					Message temp = arr[j];
					arr[j] = arr[j + 1];
					arr[j + 1] = temp;
				}
			}
		}
		// Arrays.asList gives a fixed-size view of the array, which the adapter only reads.
		list = Arrays.asList(arr);
		notifAdapter();
	}

	private void notifAdapter() {
		// The adapter is attached on the first accepted result and only notified after that; until
		// then, the empty view stays visible.
		if (adapter == null) {
			adapter = new MsgAdapter();
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private class MsgAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Message msg = list.get(position);
			// A new row is inflated on every call; convertView is not reused.
			View view = View.inflate(getApplicationContext(),
					R.layout.message_item, null);
			TextView time = (TextView) view.findViewById(R.id.time);
			TextView content = (TextView) view.findViewById(R.id.content);
			time.setText(DateUtils.getIntactTime(msg.getTime()));
			content.setText(msg.getContent());

			return view;
		}

	}

	@Override
	public void onRequestResult(RequestToken requestToken, int resultCode,
			Object data) {
		// Cleared for every result, success or failure, so scrolling can request again.
		waitUpdate = false;
		if (RequestToken.MSG_LIST.equals(requestToken)) {
			if (RESULT_OK == resultCode) {
				resetAdapter();
			} else {
				showToast(data.toString());
			}
		}

	}
}
