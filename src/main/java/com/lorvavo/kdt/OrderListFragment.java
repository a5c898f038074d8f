/*
 * Shows the user's orders as a paged list with pull-down refresh, load-more on scroll and a cancel
 * button per row. updateData sends one ORDER_LIST request at a time for page, num and currentTime.
 * onRequestResult appends the returned page to dataList, or replaces the list after a refresh, and
 * updateAdapter redraws it through OrderAdapter. The refresh flag marks that page 1 should replace
 * the list, while refreshSent records whether the in-flight request was that refresh. Tapping a
 * row opens OrderDetailActivity with the order code as its id, and the cancel button sends
 * CANCEL_ORDER through a CancelListener bound to that row.
 */
package com.lorvavo.kdt;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvavo.app.IFragment;
import com.lorvavo.app.IntentUtils;
import com.lorvavo.kdt.bean.Order;
import com.lorvavo.kdt.bean.Page;
import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.courier.RequestManager;
import com.lorvavo.kdt.courier.RequestToken;
import com.lorvavo.kdt.widget.PullToRefreshListView;
import com.lorvavo.log.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OrderListFragment extends IFragment implements RequestManager.OnGetDataResult {

	/**
	 * page is the next page to ask for, num the page size, and count the server's total, which
	 * bounds load-more.
	 */
	private int page = 0, num = 10, count;
	/**
	 * Formats the time sent with each non-refresh request; a refresh sends an empty string
	 * instead.
	 */
	private SimpleDateFormat format = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
	private PullToRefreshListView listView;
	private OrderAdapter adapter = null;
	private List<Order> dataList = new ArrayList<Order>();
	private String currentTime;
	private Toast toast;
	private boolean waitUpdate;
	// 在途的请求是否为刷新
	private boolean refreshSent;
	// 是否应该刷新数据
	private boolean refresh = false;

	// id == iv_no_order
	private ImageView noOrderIv;
	private MainActivity parent;

	public OrderListFragment(ViewGroup content) {
		super(content, R.layout.fragment_order_list);
	}

	@Override
	protected void fillIn(ViewGroup content) {
		parent = MainActivity.getInstens();
		// Starting at page 1 with refresh set makes the first request below replace the list.
		page = 1;
		listView = (PullToRefreshListView) id(R.id.lv_order);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i = IntentUtils.getBtnClickOpenIntent(context(),
						OrderDetailActivity.class);
				// The row id is the order code parsed by getItemId, which OrderDetailActivity
				// reads as its "id" extra.
				i.putExtra("id", id);
				startActivity(i);
			}
		});
		listView.setonRefreshListener(new PullToRefreshListView.OnPullDownRefreshListener() {

			@Override
			public void onRefresh() {
				// Resets to page 1 before asking; if a load-more is in flight, updateData drops
				// this call and onRequestResult resends it.
				refresh();
				updateData();
			}
		});
		listView.setOnScrollSteteChangeListener(new PullToRefreshListView.OnScrollStateChangListener() {

			@Override
			public void onScrollStateChanged(int state) {
				LogUtil.i("停止" + state + "----" + OnScrollListener.SCROLL_STATE_IDLE);
				if (OnScrollListener.SCROLL_STATE_IDLE == state) {
					int lastVisablePosition = listView
							.getLastVisiblePosition();
					int dataSize = dataList.size();
					LogUtil.i(dataSize + "~~~~" + lastVisablePosition);
					// Loads the next page only when the last row shown is at position
					// dataList.size() and the server reports more orders than are held, e.g. 20
					// held of 35.
					if (lastVisablePosition == dataSize
							&& dataList.size() < count) {
						LogUtil.i("请求新数据");
						updateData();
					}
				}
			}
		});
		noOrderIv = (ImageView)id(R.id.iv_no_order);
		currentTime = format.format(new Date());
		refresh = true;
		updateData();
	}

	@Override
	public void onResume() {
		parent.showCreateOrder();
		LogUtil.i("重新获得焦点");
		// A refresh still pending, for example after a refresh reply with no orders, is asked for
		// again here.
		if (refresh) {
			updateData();
		}
	}

	/**
	 * Only one request is in flight at a time, and calls made meanwhile are dropped. waitUpdate is
	 * cleared in onRequestResult, which asks again for a refresh that was dropped.
	 */
	private void updateData() {
		if (!waitUpdate) {
			if (refresh) {
				currentTime = "";
			} else {
				currentTime = format.format(new Date());
			}
			waitUpdate = true;
			refreshSent = refresh;
			DataManager.getInstance().requestForResult(
					RequestToken.ORDER_LIST,
					this,
					RequestToken.ORDER_LIST.makeRequestParam(page, num,
							currentTime, 1, DataManager.getInstance()
									.getToken()));
		}
	}

	/**
	 * Creates and attaches the adapter once, reattaches it if the list lost it, and shows the
	 * empty-list image when no orders are held.
	 */
	private void updateAdapter() {
		if (adapter == null) {
			adapter = new OrderAdapter();
			listView.setAdapter(adapter);
		} else {
			if (listView.getAdapter() == null) {
				listView.setAdapter(adapter);
			}
			adapter.notifyDataSetChanged();
		}
		if (dataList.size() == 0) {
			noOrderIv.setVisibility(View.VISIBLE);
		} else {
			noOrderIv.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onStop() {
		parent.showCreateOrder();
	}

	@Override
	public void onDestroy() {
		// Clears the held orders; page and count keep their values.
		dataList.clear();
	}

	/**
	 * Only sets flags; a caller must call updateData to send the request.
	 */
	public void refresh() {
		page = 1;
		refresh = true;
	}

	@Override
	public void onRequestResult(RequestToken requestToken, int resultCode,
			Object result) {
		if (RequestToken.ORDER_LIST.equals(requestToken)) {
			listView.onRefreshComplete();
			// Cleared first so the resend below and later loads are not dropped.
			waitUpdate = false;
			if (refresh && !refreshSent) {
				// A pull-down came while a later page was loading: that page gives way to page 1.
				updateData();
				return;
			}
			@SuppressWarnings("unchecked")
			Page<Order> orderPage = result instanceof Page ? (Page<Order>) result : null;
			if (Activity.RESULT_OK == resultCode && orderPage != null) {// 获得订单页对象
				count = orderPage.getCount();
				List<Order> orderList = orderPage.getList();
				// After a refresh the list is replaced and currentTime takes the server's search
				// time; an empty page leaves both the list and the refresh flag unchanged.
				if (orderList != null && orderList.size() > 0) {
					if (refresh) {
						refresh = false;
						dataList.clear();
						currentTime = orderPage.getSearchTime();
					}
					dataList.addAll(orderList);
					// The next page follows from how many orders are held: 20 held with num 10
					// gives 20/10+1 = 3, and 25 held gives 3 as well.
					page = dataList.size() / num + 1;

				} else {
					LogUtil.e("未请求到新数据");
				}
				updateAdapter();
			} else {
				// A failure, or an OK reply that is not a Page, shows the result text or a generic
				// error.
				showToast(result == null ? "未知异常" : result.toString());
			}

		}
	}

	/**
	 * Reuses one Toast so a new message replaces the one on screen instead of queuing behind it.
	 */
	private void showToast(String msg) {
		if (toast == null) {
			toast = Toast.makeText(context(), msg, Toast.LENGTH_SHORT);
		}
		toast.setText(msg);
		toast.show();
	}

	/**
	 * Same mapping as the detail screen: "1", "2" and "3" get their labels, and any other value
	 * gives the received label.
	 */
	private String getState(String tempState) {
		return "1".equals(tempState)
				? "已提交"
				: "2".equals(tempState)
						? "已应答"
						: "3".equals(tempState) ? "已取件" : "已收件";
	}

	public LayoutInflater getLayoutInflater() {
		return LayoutInflater.from(context());
	}

	/**
	 * Deletes the local orderlist row with this code before sending CANCEL_ORDER; the reply goes
	 * to listener, not to this fragment.
	 */
	public void cancelOrder(String oid, RequestManager.OnGetDataResult listener) {
		DataManager.getInstance().getDataBase()
				.delete("orderlist", "code=?", new String[] { oid });
		DataManager.getInstance().requestForResult(
				RequestToken.CANCEL_ORDER,
				listener,
				RequestToken.CANCEL_ORDER.makeRequestParam(oid,
						DataManager.getInstance().getToken()));
	}

	private class OrderAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Order codes are parsed as decimal longs, so a non-numeric code makes Long.parseLong
			// throw.
			return Long.parseLong(dataList.get(position).getCode());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Row views are inflated and looked up only for new rows; recycled rows reuse the
			// ViewHolder kept in their tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.orderlist_item, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.oid = (TextView) convertView.findViewById(R.id.oid);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.state = (TextView) convertView.findViewById(R.id.state);
				holder.ccname = (TextView) convertView
						.findViewById(R.id.courier_company);
				holder.cname = (TextView) convertView
						.findViewById(R.id.courier_name);
				holder.cancel = (Button) convertView
						.findViewById(R.id.cancel_order);
				holder.orderTv = (TextView) convertView
						.findViewById(R.id.tv_order);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Order order = dataList.get(position);
			holder.name.setText(order.getReceiverName());
			holder.time.setText(order.getDate());
			holder.oid.setText(order.getBarCode() == null ? "" : order
					.getBarCode());
			holder.orderTv.setText(order.getCode());
			String status = order.getStatus();
			// A cancel value of 6 marks a cancelled order; only submitted orders ("1") that are
			// not cancelled get the button, with a listener bound to this row's code.
			if ("1".equals(status) && 6 != Integer.parseInt(order.getCancel())) {
				holder.cancel.setVisibility(View.VISIBLE);
				holder.cancel.setOnClickListener(new CancelListener(holder,
						position, order.getCode()));
			} else {
				holder.cancel.setVisibility(View.INVISIBLE);
			}

			if (6 == Integer.parseInt(order.getCancel())) {
				holder.state.setText("已取消");
			} else {
				holder.state.setText(getState(status));

			}

			holder.cname.setText(order.getCouriername());
			holder.ccname.setText("(" + order.getCompanyName() + ")");
			// A focusable button in a list row would keep the row from getting item clicks, so
			// focus is turned off.
			holder.cancel.setFocusable(false);
			return convertView;
		}

	}

	/**
	 * Holds one row's views and position so a click can change the row at once and the cancel
	 * reply can update the order it captured.
	 */
	private class CancelListener implements View.OnClickListener, RequestManager.OnGetDataResult {

		ViewHolder hoder;
		int position;
		String oid;
		Order order;

		public CancelListener(ViewHolder hoder, int position, String oid) {
			this.hoder = hoder;
			this.oid = oid;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			LogUtil.i("取消订单");
			// The row shows as cancelled right away. onRequestResult below marks the order cancelled,
			// or shows the reason and the order as it was.
			order = dataList.get(position);
			hoder.cancel.setVisibility(View.GONE);
			hoder.state.setText("已取消");
			cancelOrder(oid, this);
		}

		@Override
		public void onRequestResult(RequestToken requestToken, int resultCode,
				Object result) {
			if (Activity.RESULT_OK == resultCode) {
				// Recording the cancel on the held order keeps the cancelled label on later
				// redraws.
				order.setCancel("6");
			} else {
				showToast(result == null ? "未知异常" : result.toString());
				// Redraws from the unchanged order data, which brings back the earlier status and
				// the cancel button.
				adapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Caches a row's views in the row's tag so getView skips findViewById on recycled rows.
	 */
	private class ViewHolder {
		TextView ccname, name, oid, cname, time, state, orderTv;
		Button cancel;
	}
}
