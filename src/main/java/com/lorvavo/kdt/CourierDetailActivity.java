/*
 * Shows one courier or site passed in the "courier" extra, with name, company, distance, send
 * area, average ratings, a photo and a paged list of comments. onCreate fills the header, reads a
 * cached send area or requests it, requests the first comment page, and sets the favourite and
 * photo state. Every server reply arrives in onRequestResult and is routed by its RequestToken:
 * comment pages are appended and shown, the send area replaces the text, and favourite toggles
 * flip courier.favourite. The waiting and waitAddFav flags keep at most one comment request and
 * one favourite request in flight at a time. Ordering needs a login token and reports success back
 * to this activity's caller.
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
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lorvavo.app.IntentUtils;
import com.lorvavo.kdt.bean.CommentDetail;
import com.lorvavo.kdt.bean.Page;
import com.lorvavo.kdt.courier.Courier;
import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.courier.RequestManager;
import com.lorvavo.kdt.courier.RequestToken;
import com.lorvavo.kdt.util.DateUtils;
import com.lorvavo.log.LogUtil;
import com.lorvavo.xdcommonapp.XDBaseActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CourierDetailActivity extends XDBaseActivity implements
		RequestManager.OnGetDataResult {

	private ListView commentList;
	private TextView commentCount;
	private Courier courier;
	private TextView sendArea;

	private TextView name;
	private TextView company;
	private TextView distance;
	private RatingBar timeRating;
	private RatingBar attiRating;
	private Button addFavBtn;
	private CommentAdapter comAdapter;
	private ImageView picture;
	int targetDensity;
	private View orderBtn;
	private ImageView favState;
	private ImageButton msgIb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_courier_detail);
		minLines = getResources().getInteger(R.integer.send_area_lines);
		targetDensity = getResources().getDisplayMetrics().densityDpi;
		courier = (Courier) getIntent().getSerializableExtra("courier");

		sendArea = (TextView) findViewById(R.id.send_area);
		commentList = (ListView) findViewById(R.id.courier_comment);
		commentList.setOnScrollListener(new ScrollListener());
		commentCount = (TextView) findViewById(R.id.comment_count);

		name = (TextView) findViewById(R.id.name);
		company = (TextView) findViewById(R.id.company);
		distance = (TextView) findViewById(R.id.distance);
		timeRating = (RatingBar) findViewById(R.id.time_level);
		attiRating = (RatingBar) findViewById(R.id.atti_level);
		addFavBtn = (Button) findViewById(R.id.add_fav);
		picture = (ImageView) findViewById(R.id.picture);
		favState = (ImageView) findViewById(R.id.gray_heart);

		orderBtn = findViewById(R.id.order);
		msgIb = (ImageButton) findViewById(R.id.message);

		// Order and message controls appear only for a courier who can currently take orders;
		// otherwise they keep their space but are hidden.
		orderBtn.setVisibility(courier.isCourier()
				&& courier.canTakeOrder() ? View.VISIBLE : View.INVISIBLE);

		msgIb.setVisibility(courier.isCourier()
				&& courier.canTakeOrder() ? View.VISIBLE : View.INVISIBLE);
		
		name.setText(courier.getName());
		company.setText("(" + courier.companyName + ")");
		distance.setText(courier.distance);
		// Filled from the passed object first, then replaced below by the cached area or by the
		// SEND_AREA reply.
		sendArea.setText(courier.sendArea);
		DataManager instance = DataManager.getInstance();
		id = courier.getId();
		String area;
		if (courier.isCourier()) {
			area = instance.getCourierSendArea(id);
		} else {
			area = instance.getSiteSendArea(id);
		}
		if (TextUtils.isEmpty(area)) {
			// An empty cache triggers a fetch whose result comes back under SEND_AREA as an Intent
			// with an "area" extra.
			instance.updateSendArea(courier.cid, courier.siteId, this);
		} else {
			sendArea.setText(area);
		}
		// dataManager and id must both be set before requestComment, which reads them.
		dataManager = instance;
		requestComment();

		addFavBtn.setVisibility(courier.isCourier() ? View.VISIBLE : View.INVISIBLE);
		// resetFavState sets the final visibility, hiding both favourite views with GONE for a
		// non-courier.
		resetFavState();
		resetDrawable();
	}

	/**
	 * page is 1-based and is recalculated from the number of loaded comments after each reply;
	 * time records when the last comment reply succeeded.
	 */
	int page = 1;
	int limit = 10;
	long time = 0;
	private boolean waiting = false;
	private String id;
	private DataManager dataManager;
	private SimpleDateFormat timeFormater = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.CHINA);

	private void requestComment() {
		// While a comment request is outstanding, further calls are ignored; waiting is cleared in
		// onRequestResult.
		if (!waiting) {
			waiting = true;
			dataManager.requestForResult(
					RequestToken.COURIER_COMMENT,
					this,
					RequestToken.COURIER_COMMENT.makeRequestParam(id, page,
							limit, timeFormater.format(new Date()),
							dataManager.getToken()));
		}
	}

	private void resetFavState() {
		if(courier.isCourier()){
			addFavBtn.setVisibility(View.VISIBLE);
			favState.setVisibility(View.VISIBLE);
		}else{
			addFavBtn.setVisibility(View.GONE);
			favState.setVisibility(View.GONE);
		}
		if (courier.favourite) {
			addFavBtn.setText("取消关注");
			favState.setImageResource(R.drawable.ac_fav_yes);
		} else {
			addFavBtn.setText("添加关注");
			favState.setImageResource(R.drawable.ac_fav_no);
		}
	}

	private List<CommentDetail> cmtList = new ArrayList<CommentDetail>();

	public void onCallClicked(View v) {
		startActivity(IntentUtils.getDialIntent(courier.phone));
	}

	public void onMsgClicked(View v) {
		startActivity(IntentUtils.sendSMS(courier.phone, "我要下单"));
	}

	/**
	 * Does nothing when the courier cannot take orders; without a token it opens login instead of
	 * the order screen.
	 */
	public void onOrderClick(View v) {
		if(courier.canTakeOrder()){
			if (TextUtils.isEmpty(DataManager.getInstance().getToken())) {
				jump2Login();
			} else {
				Intent intent = IntentUtils.getBtnClickOpenIntent(this, OrderActivity.class);
				intent.putExtra("courier",courier);
				// Request code 1 is the value onActivityResult matches below.
				startActivityForResult(intent, 1);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==1){
			LogUtil.d("创建订单返回~~"+requestCode+"~~~~"+resultCode);
			if(data!=null){
				boolean success = data.getBooleanExtra("success",false);
				if(success){
					LogUtil.i("创建订单成功");
					Intent intent = getIntent();
					// Reuses this activity's own launch intent as the result, adding success=true
					// and returning result code 10 to the caller before finishing.
					intent.putExtra("success",true);
					setResult(10,intent);
					finish();
				}else{
					LogUtil.i("创建订单失败");
				}
			}
		}
	}

	
	private void jump2Login() {
		Intent intent = IntentUtils.getBtnClickOpenIntent(this, LoginActivity.class);
		startActivity(intent);
	}

	public void onAreaClicked(View v) {
	}

	private void updateDetail(int start, int leave) {
		timeRating.setRating(start);
		attiRating.setRating(leave);

		// The adapter is created on the first successful page; later pages only notify it, because
		// it reads cmtList directly.
		if (comAdapter == null) {
			comAdapter = new CommentAdapter();
			commentList.setAdapter(comAdapter);
		} else {
			comAdapter.notifyDataSetChanged();
		}
	}

	private class CommentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return cmtList.size();
		}

		@Override
		public Object getItem(int position) {
			return cmtList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			ViewHolder holder;
			if (contentView == null) {
				contentView = CourierDetailActivity.this.getLayoutInflater()
						.inflate(R.layout.comment_item, parent, false);
				holder = new ViewHolder();
				holder.attiR = (RatingBar) contentView
						.findViewById(R.id.atti_ra);
				holder.content = (TextView) contentView
						.findViewById(R.id.content);
				holder.name = (TextView) contentView.findViewById(R.id.name);
				holder.phone = (TextView) contentView.findViewById(R.id.phone);
				holder.time = (TextView) contentView.findViewById(R.id.time);
				holder.timeR = (RatingBar) contentView
						.findViewById(R.id.time_ra);
				contentView.setTag(holder);
			} else {
				holder = (ViewHolder) contentView.getTag();
			}

			CommentDetail comment = cmtList.get(position);
			bindView(holder, comment);
			return contentView;
		}

		private void bindView(ViewHolder holder, CommentDetail comment) {
			holder.content.setText(comment.getComtent());
			holder.name.setText(comment.getNiackName());
			// Cleared on every bind, so a recycled row never shows text left over from another
			// comment.
			holder.phone.setText("");
			holder.time.setText(DateUtils.getIntactTime(comment.getDate()));
			holder.timeR.setRating(comment.getStart());
			holder.attiR.setRating(comment.getLeave());
		}
	}

	private class ViewHolder {
		private TextView content;
		private TextView name;
		private TextView phone;
		private TextView time;
		private RatingBar attiR;
		private RatingBar timeR;
	}

	private int count;
	private TextView footer;

	private class ScrollListener implements AbsListView.OnScrollListener {

		boolean shouldRequest = false;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Checks only when scrolling comes to rest and no request or footer is pending.
			if (footer == null && !waiting && !shouldRequest
					&& scrollState == SCROLL_STATE_IDLE) {
				int size = commentList.getCount();
				int lastVisable = commentList.getLastVisiblePosition();
				LogUtil.i(size + "~~" + lastVisable);
				// Loads the next page only when the last row is visible and fewer comments are
				// loaded than the server's total count.
				if (size - 1 == lastVisable && cmtList.size() < count) {
					requestComment();
				}
			}
		}
	}

	@Override
	public void onRequestResult(RequestToken requestToken, int resultCode,
			Object data) {
		// Replies that arrive after the screen starts closing are dropped entirely.
		if (isFinishing()) {
			return;
		}
		if (RequestToken.COURIER_COMMENT.equals(requestToken)) {
			LogUtil.i("请求快递员评论返回结果");
			waiting = false;
			// A reply that is not a Page counts as a failure, and its data is shown as a toast.
			Page<CommentDetail> p = data instanceof Page ? (Page<CommentDetail>) data : null;
			if (RESULT_OK == resultCode && p != null) {
				count = p.getCount();
				List<CommentDetail> newList = p.getList();
				if (newList != null) {
					cmtList.addAll(newList);
					// With limit 10, 10 loaded comments give page 2 and 25 give page 3.
					page = cmtList.size() / limit + 1;
					updateDetail(p.getAvgStart(), p.getAvgLeave());
				}
				time = System.currentTimeMillis();// requestFinish
			} else {
				showToast(data.toString());
			}
			if (footer != null) {
				commentList.removeFooterView(footer);
				footer = null;
			}
			waiting = false;
		} else if (RequestToken.SEND_AREA.equals(requestToken)) {
			if (RESULT_OK == resultCode) {
				// A successful SEND_AREA reply carries an Intent whose "area" extra holds the
				// text.
				Intent i = (Intent) data;
				sendArea.setText(i.getStringExtra("area"));
			} else {
				showToast(data.toString());
			}
		} else if (RequestToken.ADD_FAC_COURIER.equals(requestToken)) {
			// Both favourite replies clear the flag whether they succeed or fail, so another
			// toggle can be sent.
			waitAddFav = false;
			if (RESULT_OK == resultCode) {
				courier.favourite = true;
				resetFavState();
				showToast("操作成功");
			} else {
				showToast(data.toString());
			}
		} else if (RequestToken.DEL_FAV_COURIER.equals(requestToken)) {
			waitAddFav = false;
			if (RESULT_OK == resultCode) {
				courier.favourite = false;
				resetFavState();
				showToast("操作成功");
			} else {
				showToast(data.toString());
			}
		}
	}

	int minLines;
	boolean waitAddFav;

	/**
	 * Without a token this opens login; otherwise a toggle is sent only for a courier and only
	 * when none is pending.
	 */
	public void onAddFavClicked(View v) {
		if (TextUtils.isEmpty(DataManager.getInstance().getToken())) {
			Intent toLogin = new Intent(this, LoginActivity.class);
			startActivity(toLogin);
		} else if (!waitAddFav && courier.isCourier()) {
			waitAddFav = true;
			showToast("正在发送数据");
			DataManager.getInstance().toggleCourierFavState(courier, this);
		}
	}

	private class DownListener implements RequestManager.DownlodListener {

		@Override
		public void onDownLoad(String url, String path) {
			// The file now exists, so reloading decodes it in place of the placeholder.
			resetDrawable();
		}
	}

	private void resetDrawable() {
		String url = courier.img;
		// The empty string forces string concatenation, so phone and id are joined into one cache
		// file name.
		String fileKey = courier.phone + "" + courier.getId();
		// With no image URL, the picture keeps whatever the layout set.
		if (!TextUtils.isEmpty(url))
			picture.setImageDrawable(getDrawable(url, fileKey));
	}

	private Drawable getDrawable(String url, String fileKey) {
		File img = new File(DataManager.getInstance().getCache(), "img_pic_"
				+ fileKey);
		Drawable drawable;
		if (img.exists()) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			BitmapFactory.decodeFile(img.getAbsolutePath(), opts);
			// The cached file is treated as high density (240 dpi) and scaled to the screen: on a
			// 480 dpi screen a 100-pixel image becomes 200 pixels, and on a 240 dpi screen it
			// stays the same size.
			opts.inDensity = DisplayMetrics.DENSITY_HIGH;
			opts.inScreenDensity = targetDensity;
			opts.inTargetDensity = targetDensity;
			drawable = new BitmapDrawable(BitmapFactory.decodeFile(
					img.getAbsolutePath(), opts));
		} else {
			// The placeholder is shown while downloading; DownListener then calls resetDrawable,
			// which finds the file.
			DataManager.getInstance().downLoad(new DownListener(), url,
					img.getAbsolutePath());
			drawable = getResources().getDrawable(R.drawable.ic_contact_picture);
		}
		return drawable;
	}
}
